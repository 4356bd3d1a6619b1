/*
 * Sets the User-Agent header on every request to the string given at construction, replacing any
 * value already there, then passes the request down the chain.
 */
package com.lorranix.android.network.interceptor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override public Response intercept(Chain chain) throws java.io.IOException {
        Request originalRequest = chain.request();

        final Request requestWithUserAgent = originalRequest.newBuilder()
                .header("User-Agent", userAgent)
                .build();

        return chain.proceed(requestWithUserAgent);
    }
}
