/*
 * Handles install-referrer broadcasts. After confirming the extras can be read, it accepts only
 * the INSTALL_REFERRER action with a non-empty referrer and URL-decodes it. storeReferrer then
 * notifies ReferrerObservable observers first and saves the value under REFERRER afterwards.
 */
package com.lorranix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorranix.android.util.ProjectUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;

public class TrackingReceiver extends BroadcastReceiver {

    /**
     * Observers get the referrer before it is written, and initEncryption runs before the
     * shared-string write.
     */
    public static void storeReferrer(Context ctx, String referrer) {
        ReferrerObservable.getInstance().notifyReferrer(referrer);
        ProjectUtil.initEncryption(ctx);
        ProjectUtil.putSharedString(ctx, "REFERRER", referrer);
        Log.i("TrackingReceiver", "REFERRER:" + referrer + " Stored...");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TrackingReceiver", "Received referral URL Event");
        // Any exception raised while reading the extras ends the receiver without storing
        // anything.
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey(null)) {
                    // Reading the extras unparcels them, so a malformed bundle fails here
                }
            }

        } catch (Exception e) {
            Log.e("TrackingReceiver", "Exception", e);
            return;
        }

        if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Log.i("TrackingReceiver", "This is not the Right intent. exiting");
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        // A missing or empty referrer stores nothing.
        if (referrer == null || referrer.length() == 0) {
            Log.i("TrackingReceiver", "Referrer is null. exiting");
            return;
        }

        Log.i("TrackingReceiver", "Referrer:" + referrer);
        try {
            // Example: utm_source%3Dapp%26utm_medium%3Dx decodes to utm_source=app&utm_medium=x. A
            // malformed escape such as a lone % throws IllegalArgumentException, and the undecoded
            // value is stored instead.
            referrer = URLDecoder.decode(referrer, "UTF-8");
            Log.i("TrackingReceiver", "Decoded referrer:" + referrer);
        } catch (UnsupportedEncodingException | UnsupportedCharsetException e) {
        } catch (IllegalArgumentException e) {
        }

        storeReferrer(context, referrer);
    }

}
