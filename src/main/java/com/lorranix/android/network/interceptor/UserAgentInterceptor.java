package com.lorranix.android.network.interceptor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override public Response intercept(Chain chain) {
        Request originalRequest = chain.a();

        final Request requestWithUserAgent = originalRequest.e()
                .a("User-Agent", userAgent)
                .b();

        return chain.proceed(requestWithUserAgent);
    }
}
