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
                    .a(3000L, TimeUnit.SECONDS)
                    .c(3000L, TimeUnit.SECONDS)
                    .b(3000L, TimeUnit.SECONDS)
                    .a(false)
                    .a(new UserAgentInterceptor(System.getProperty("http.agent")));

            builder.a(new EncryptionInterceptor());

            client = builder
                    .cache(new Cache(new File(Environment.getDataDirectory() + "/app.cache"), 20971520L))
                    .a(new CachePolicyInterceptor())
                    .a(new com.d.a.b(ProjectUtil.appContext))
                    .a();

        }

        return client;
    }
}
