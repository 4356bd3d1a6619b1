/*
 * Builds and caches one Retrofit client for the user profile API in static fields, so every caller
 * shares the same instance. getClient first creates the OkHttp client if needed, then builds
 * Retrofit on it with the API base URL, an RxJava 2 call adapter and a Gson converter. initOkHttp
 * sets the timeouts and adds two interceptors, the Chuck inspector and one that stamps JSON
 * headers, the API key and the stored tgt and st tokens on each request.
 */
package com.lorranix.android.retro.api1.service;

import android.content.Context;
import android.util.Log;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class UserProfileAPIClient {
    private static OkHttpClient okHttpClient;
    private static Retrofit retrofit = null;
    private static final String TAG = "UserProfileAPIClient";
    /**
     * Timeout in seconds, applied to connect, read and write alike.
     */
    private static int REQUEST_TIMEOUT = 60;


    /**
     * The first caller's Context supplies the stored tokens and API key; later calls reuse the
     * cached client, which reads the stored tokens again on each request.
     */
    public static Retrofit getClient(Context context) {
        // The OkHttp client must exist before Retrofit is built, because the builder below takes
        // it through client().
        if (okHttpClient == null)
            initOkHttp(context);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(DataProvider.apiBaseUrl)
                    .client(okHttpClient)
                    .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }


    private static void initOkHttp(Context context) {
        // Prepare OkHttp client
        Log.i(TAG, "Network Call");
        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS);

        // The logging interceptor is configured but never added to the client
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Tokens are read on each request, so every request sends the currently stored values.
        final Context prefContext = context.getApplicationContext();
        // The API key is read once when the client is built, unlike the tokens, which are read per
        // request.
        final String apiKey = context.getString(Strings.sa_api_key);

        // Interceptors run in the order they are added, so this one runs ahead of the header
        // interceptor below.
        httpClient.addInterceptor(new com.readystatesoftware.chuck.ChuckInterceptor(context));
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
                final String tgt = ProjectUtil.getEncryptedPref(prefContext, "tgt");
                final String st = ProjectUtil.getEncryptedPref(prefContext, "st");
                Request originalRequest = chain.request();
                // A token that is missing is sent as an empty header value, since OkHttp does not
                // accept null header values; for st an empty stored value also gives an empty
                // header.
                Request.Builder requestBuilder = originalRequest.newBuilder()
                        .addHeader("Accept", "application/json")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("User-Agent", System.getProperty("http.agent"))
                        .addHeader("X-LORRANIX-API-KEY", apiKey)
                        .addHeader("X-LORRANIX-TGT", tgt != null ? tgt : "")
                        .addHeader("X-LORRANIX-ST", st != null && !st.isEmpty() ? st : "");

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
        // Built once and then reused by getClient for every later call.
        okHttpClient = httpClient.build();
    }


}
