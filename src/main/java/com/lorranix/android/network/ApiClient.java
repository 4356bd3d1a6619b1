/*
 * Builds one shared OkHttp client on the first call and returns the same instance after that.
 * Application interceptors run in the order they are added: the user agent is set first, then
 * encryption runs, so the cache policy and Chuck interceptors see the already encrypted request.
 */
package com.lorranix.android.network;

import android.os.Environment;

import com.lorranix.android.network.interceptor.CachePolicyInterceptor;
import com.lorranix.android.network.interceptor.EncryptionInterceptor;
import com.lorranix.android.network.interceptor.UserAgentInterceptor;
import com.lorranix.android.util.ProjectUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class ApiClient {

    public static OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(3000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000L, TimeUnit.MILLISECONDS)
                    .readTimeout(3000L, TimeUnit.MILLISECONDS)
                    .followSslRedirects(false)
                    .addInterceptor(new UserAgentInterceptor(System.getProperty("http.agent")));

            builder.addInterceptor(new EncryptionInterceptor());

            // The response cache lives in the app's cache directory and is capped at 20971520
            // bytes. ProjectUtil.appContext must be set before the first call.
            client = builder
                    .cache(new Cache(new File(ProjectUtil.appContext.getCacheDir(), "app.cache"), 20971520L))
                    .addInterceptor(new CachePolicyInterceptor())
                    .addInterceptor(new com.readystatesoftware.chuck.ChuckInterceptor(ProjectUtil.appContext))
                    .build();

        }

        return client;
    }
}
