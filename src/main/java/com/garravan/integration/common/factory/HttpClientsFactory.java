/*
 * Every client is built the same way: a fresh HttpClientBuilder that honours system properties
 * such as the proxy settings and owns a pooling connection manager set up with the chosen TLS
 * strategy. The boolean overloads pick between two TLS strategies, and createRestTemplate wraps
 * the built client in Spring's HttpComponents request factory. The class keeps no state, so each
 * call creates a new pool.
 */
package com.garravan.integration.common.factory;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Builds Apache HttpClient 5 clients and RestTemplates for the integration clients. Two beans
 * exist (see {@link HttpClientsFactoriesConfiguration}): one for calls to cloud systems and one for
 * calls to on-premise systems.
 */
public class HttpClientsFactory {

    /**
     * @param tlsSocketStrategy TLS settings (trust store, host name check) of the connections
     */
    public HttpClientBuilder getHttpClientBuilder(TlsSocketStrategy tlsSocketStrategy) {
        // Each builder gets its own pool, so clients built from separate calls share no
        // connections. Callers may still adjust the builder before build().
        return HttpClients.custom()
            .useSystemProperties()
            .setConnectionManager(
                PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(tlsSocketStrategy)
                    .build()
            );
    }

    /**
     * @param trustAllCertificates true accepts any server certificate and host name; false uses
     *                             the JVM's default trust store
     */
    public HttpClientBuilder getHttpClientBuilder(boolean trustAllCertificates) {
        return getHttpClientBuilder(trustAllCertificates ? trustAllTlsStrategy() : DefaultClientTlsStrategy.createSystemDefault());
    }

    public HttpClient createHttpClient() {
        // Uses the default trust store; callers needing other TLS settings pass a strategy to the
        // overload below.
        return getHttpClientBuilder(false).build();
    }

    public HttpClient createHttpClient(TlsSocketStrategy tlsSocketStrategy) {
        return getHttpClientBuilder(tlsSocketStrategy).build();
    }

    /**
     * A RestTemplate on a client of this factory (see {@link #getHttpClientBuilder(boolean)}).
     */
    public RestTemplate createRestTemplate(boolean trustAllCertificates) {
        CloseableHttpClient httpClient = getHttpClientBuilder(trustAllCertificates).build();
        // The RestTemplate keeps this client for its whole lifetime; the client is not closed
        // here.
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
    }

    private static TlsSocketStrategy trustAllTlsStrategy() {
        try {
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
            return new DefaultClientTlsStrategy(sslContext, NoopHostnameVerifier.INSTANCE);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Couldn't create a trust-all SSL context", ex);
        }
    }
}
