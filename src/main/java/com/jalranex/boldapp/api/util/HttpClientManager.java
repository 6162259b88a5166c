package com.jalranex.boldapp.api.util;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp clients of the API. They check server certificates and host names as OkHttp does
 * by default; proxies come from the JVM's default ProxySelector, also as OkHttp does by default.
 */
public class HttpClientManager {

    public static OkHttpClient getOkHttpClient() {
        return getBuilder().build();
    }

    /**
     * Same client, sending the given user and password as basic authentication on every request.
     */
    public static OkHttpClient getOkHttpClientWithCredentials(String username, String pwd) {
        final String credentials = Credentials.basic(username, pwd);
        return getBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", credentials).build()))
                .build();
    }

    private static OkHttpClient.Builder getBuilder() {
        return new OkHttpClient.Builder();
    }
}
