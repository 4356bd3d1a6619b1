/*
 * Adds a Cache-Control header to every request, with a max-age chosen from the URL path.
 */
package com.lorranix.android.network.interceptor;

import android.util.Log;

import java.net.URL;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CachePolicyInterceptor implements Interceptor {

    public final static String TAG = "a";


    /**
     * Returns the max-age to apply for the given URL, or 0 when the URL has no cache policy.
     */
    private static long cacheDurationFor(

            URL url
    ) {

        // Paths that contain any of the three action names get 86400000. Every other path, and a
        // null URL, gets 0.
        if(url!=null && url.getPath().contains("RefineSettings.action")) {
            Log.i(TAG, "Cache policy:86400000");
            return 86400000;
        }
        else if (url != null && url.getPath().contains("OfficeAgentRefine.action"))
        {
            Log.i(TAG, "Cache policy:86400000");
            return 86400000;
        }

        if (url != null && url.getPath().contains("RefineSettingsFlex.action"))
        {
            Log.i(TAG, "Cache policy:86400000");
            return 86400000;
        }
        Log.i(TAG, "Cache policy:nil");
        return 0;
    }



    @Override
    public Response intercept(Chain chain) throws java.io.IOException {
        final Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        final long cacheDuration = cacheDurationFor(request.url().url());

        // addHeader appends rather than replaces, so a Cache-Control already on the request stays
        // beside this one. HTTP reads max-age in seconds.
        builder.addHeader(
                "Cache-Control",
                cacheDuration > 0 ? "public, max-age=" + cacheDuration : "public, max-age=0"
        );

        return chain.proceed(builder.build());
    }
}
