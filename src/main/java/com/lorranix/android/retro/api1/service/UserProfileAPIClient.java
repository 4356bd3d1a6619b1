package com.lorranix.android.retro.api1.service;

import android.content.Context;
import android.util.Log;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

import d.i;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Builds one shared client, created lazily on first use, for the user profile API.
 */
public class UserProfileAPIClient {
    private static OkHttpClient okHttpClient;
    private static i retrofit = null;
    private static final String TAG = "UserProfileAPIClient";
    private static int REQUEST_TIMEOUT = 60;


    /**
     * The first caller's Context supplies the stored tokens and API key; later calls reuse the
     * cached client even if those stored values change.
     */
    public static i getClient(Context context) {
        if (okHttpClient == null)
            initOkHttp(context);
        // The unsynchronized null check means concurrent first calls can each build a client.
        if (retrofit == null) {
            retrofit = new i.a_2()
                    .a(DataProvider.apiBaseUrl)
                    .a(okHttpClient)
                    .a(com.c.a.a.a.a_2.a())
                    .a(d.a.a.a_2.a())
                    .a();
        }
        return retrofit;
    }


    private static void initOkHttp(Context context) {
        // Prepare OkHttp client
        Log.i(TAG, "Network Call");
        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder()
                .a(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .b(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .c(REQUEST_TIMEOUT, TimeUnit.SECONDS);

        // The logging interceptor is configured but never added to the client
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Tokens are read once while building the client, so every request sends these values
        // until the process restarts.
        final String tgt = ProjectUtil.getStoredString(context, "tgt");
        final String st = ProjectUtil.getStoredString(context, "st");
        final String apiKey = context.getString(Strings.sa_api_key);

        httpClient.a(new com.d.a.b_2(context));
        httpClient.a(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) {
                Request originalRequest = chain.request();
                Request.Builder requestBuilder = originalRequest.newBuilder()
                        .b("Accept", "application/json")
                        .b("Content-Type", "application/json")
                        .b("User-Agent", System.getProperty("http.agent"))
                        .b("X-LORRANIX-API-KEY", apiKey)
                        .b("X-LORRANIX-TGT", tgt)
                        .b("X-LORRANIX-ST", st != null && !st.isEmpty() ? st : "");

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
        okHttpClient = httpClient.build();
    }


}
