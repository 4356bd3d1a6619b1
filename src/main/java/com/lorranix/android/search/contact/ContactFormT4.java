/*
 * Reuses ContactFormT2's contact_form_2 layout, validation and filling, and changes only
 * submission. The message is encoded with the one-argument URLEncoder.encode, which uses the
 * platform default charset, instead of ProjectUtil.encodeUtf8. On a "Successful" response it calls
 * onCancel, which in ContactFormT2 just closes the screen; anything else shows the error alert and
 * passes false, as ContactFormT2 does on failure.
 */
package com.lorranix.android.search.contact;

import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

public class ContactFormT4 extends ContactFormT2 {

	public ContactFormT4()
	{
		layoutId = LayoutIds.contact_form_2;
	}

	@Override
	protected void submitMessage(final String name, final String phone, final String email, final String message)
	{
		SplashSearch splashSearch = new SplashSearch(this, 1, getString(Strings.submitting_form))
		{
			Response response = null;
			@Override
			protected void runSearch()
			{
				response = apiClient.trackLead(
						name.length()>0?"name="+ name:"",
						phone.length()>0?"phone="+phone:"",
						email.length()>0?"email="+email:"",					
						message.length()>0?"message="+URLEncoder.encode(message):"",
						propId!=null&&propId.length()>0?"propId="+propId:"",
						ContactFormT4.this.email.getTrackingParams(),
						"origin="+origin,
						"leadBrand="+brandCode
						);					
			}

			@Override
			protected void onSearchSuccess()
			{
				ContactFormT4.this.email.setBody(message);
				// A null response counts as a failure too.
				if (response==null||!"Successful".equalsIgnoreCase(response.getMessage()))
				{					
					ProjectUtil.showErrorAlertFinish(getString(Strings.error_sending_message), ContactFormT4.this, false);								
				}
				else
				{
				
					ContactFormT4.this.onCancel(null);
					
				}
			}
		};

		splashSearch.startSearch();
	}
}
