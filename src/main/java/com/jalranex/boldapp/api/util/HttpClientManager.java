package com.jalranex.boldapp.api.util;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp clients of the API. They accept any server certificate and host name; proxies
 * come from the JVM's default ProxySelector, as OkHttp does by default.
 */
public class HttpClientManager {

    public static OkHttpClient getUnsafeOkHttpClient() {
        return getUnsafeBuilder().build();
    }

    /**
     * Same client, sending the given user and password as basic authentication on every request.
     */
    public static OkHttpClient getUnsafeOkHttpClientWithCredentials(String username, String pwd) {
        final String credentials = Credentials.basic(username, pwd);
        return getUnsafeBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", credentials).build()))
                .build();
    }

    private static OkHttpClient.Builder getUnsafeBuilder() {
        try {
            final X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
