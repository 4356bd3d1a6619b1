package com.lorranix.android.api;

import android.content.Context;

import com.lorranix.android.util.ProjectUtil;

public class CallTracker extends DataProvider {
    /**
     * Tracking calls ignore the result; failures appear only in the shared errorMessage.
     */
    public CallTracker(Context context) {
        super(context);
    }

    /**Track the users call to tech support
     * @param phoneNumber1 Phone number of the user tracked
     * @param companyId ID of the company if we know it
     * @param campaignCode Campaign Code or user name
     */
    public void trackSupportCall(String phoneNumber1, String companyId, String campaignCode){
        // callType "S" marks a support call. A null argument is sent as an empty value and
        // values are URL-encoded.
        fetchDocumentFor("TrackSupportCall.action;jsessionid=", jsessionId , "?phoneNumber="
                , encode(phoneNumber1) , "&callType=S", "&origin=" , encode(campaignCode),  "&leadBrand=" , encode(companyId)) ;

    }

    /**To track call for property or agent
     * @param phoneNumber1 Phone number of the user tracked
     * @param propId ID of the property the user is calling if available
     * @param callType Type of call (P- Property or A- Agent)
     * @param companyId ID of the company if we know it
     * @param campaignCode Campaign Code or user name
     */
    public void trackPropertyCall(String phoneNumber1, String propId, String callType, String companyId, String campaignCode){
        fetchDocumentFor("TrackPropertyCall.action;jsessionid=", jsessionId , "?phoneNumber="
                , encode(phoneNumber1) , "&propId=" ,encode(propId), "&callType=", encode(callType), "&origin=" , encode(campaignCode),  "&leadBrand=" , encode(companyId)) ;

    }

    private static String encode(String value) {
        return value != null ? ProjectUtil.encodeUtf8(value) : "";
    }


}
