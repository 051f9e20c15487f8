/*
 * Builds a Spring WebServiceTemplate for each connection that marshals with one JAXB marshaller
 * and sends requests through an Apache HttpClient 5 client carrying HTTP Basic credentials.
 * getTemplate reads the user, password, protocol, host and port from the ConnectionProperties and
 * registers the credentials for that host. It puts the SOAP header interceptor at the head of the
 * request chain and wraps the client in a message sender whose per-request context primes the auth
 * cache. The injected marshaller, message factory, TLS strategy and client factory are shared by
 * every template built here.
 */
package com.garravan.irt.pro.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.auth.AuthCache;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.auth.BasicAuthCache;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.BasicScheme;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.transport.http.SimpleHttpComponents5MessageSender;

@Slf4j
public class BasicAuthWebServiceTemplateFactory extends WebServiceTemplateFactory<WebServiceTemplate> {

    /**
     * Set as both the marshaller and the unmarshaller on each template.
     */
    private Jaxb2Marshaller jaxb2Marshaller;

    private WebServiceMessageFactory webServiceMessageFactory;

    private TlsSocketStrategy tlsSocketStrategy;

    private HttpClientsFactory httpClientsFactory;

    /**
     * Passed unchanged to the RemoveSoapHeadersInterceptor added to each client built here.
     */
    private boolean removeSoapActionHeader;

    public BasicAuthWebServiceTemplateFactory() {
    }

    public BasicAuthWebServiceTemplateFactory(
            WebServiceMessageFactory webServiceMessageFactory,
            Jaxb2Marshaller jaxb2Marshaller,
            TlsSocketStrategy tlsSocketStrategy,
            HttpClientsFactory httpClientsFactory,
            boolean removeSoapActionHeader
    ) {
        this.webServiceMessageFactory = webServiceMessageFactory;
        this.jaxb2Marshaller = jaxb2Marshaller;
        this.tlsSocketStrategy = tlsSocketStrategy;
        this.httpClientsFactory = httpClientsFactory;
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    @Override
    public WebServiceTemplate getTemplate(ConnectionProperties properties) {
        // A fresh template and HttpClient are built on every call, so no connection-specific state
        // is shared between ConnectionProperties.
        WebServiceTemplate template = new WebServiceTemplate();
        template.setMessageFactory(webServiceMessageFactory);
        template.setMarshaller(jaxb2Marshaller);
        template.setUnmarshaller(jaxb2Marshaller);

        try {
            // A null password here, or a port that is not a decimal integer on the next line,
            // throws inside the try; the catch logs it and rethrows it as a RuntimeException with
            // the original as cause.
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(properties.getUsername(), properties.getPassword().toCharArray());
            HttpHost targetHost = new HttpHost(properties.getProtocol(), properties.getHost(), Integer.parseInt(properties.getPort()));
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // The provider answers only challenges for this protocol, host and port; the
            // preemptive scheme from createHttpComponentsMessageSender covers the first request
            // before any challenge.
            credentialsProvider.setCredentials(new AuthScope(targetHost), credentials);
            HttpClientBuilder httpClientBuilder = httpClientsFactory.getHttpClientBuilder(tlsSocketStrategy);
            HttpClient httpClient = httpClientBuilder
                    .setDefaultCredentialsProvider(credentialsProvider)
                    .addRequestInterceptorFirst(new RemoveSoapHeadersInterceptor(removeSoapActionHeader))
                    .build();

            SimpleHttpComponents5MessageSender messageSender = createHttpComponentsMessageSender(httpClient, credentials);
            template.setMessageSender(messageSender);
        } catch (Exception ex) {
            log.error("Error occurred while SOAP message sender building: " + ex.getMessage(), ex);
            throw new RuntimeException("Error occurred while SOAP message sender building: \n" + ex.getMessage(), ex);
        }
        // Runs after the sender is set so the template's own checks see a fully configured
        // instance; because it is outside the try, its failures are not wrapped by the catch.
        template.afterPropertiesSet();
        return template;
    }

    // Message sender that sends basic auth preemptively for each request target
    private SimpleHttpComponents5MessageSender createHttpComponentsMessageSender(HttpClient result, Credentials credentials) {
        // createContext is called for each request URI, so every request gets a new context and
        // auth cache and no auth state carries over between requests.
        return new SimpleHttpComponents5MessageSender(result) {
            @Override
            protected HttpContext createContext(URI uri) {
                HttpHost target = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
                AuthCache authCache = new BasicAuthCache();
                BasicScheme basicAuth = new BasicScheme();
                // initPreemptive readies the scheme with these credentials, so HttpClient writes
                // the Basic Authorization header on the first request instead of waiting for a
                // 401.
                basicAuth.initPreemptive(credentials);
                authCache.put(target, basicAuth);
                HttpClientContext localContext = HttpClientContext.create();
                localContext.setAuthCache(authCache);
                return localContext;
            }
        };
    }
}
