/*
 * Builds MessageSender objects that send test messages to any URL, optionally with the credentials
 * of a request context. The factory holds an HttpClientsFactory and a default context, and each
 * sender gets its own new IntegrationRestClient over that factory. Both send methods use the given
 * context or fall back to the default. They then share one private step that merges headers, adds
 * a CSRF token when the context asks for one, and exchanges the request through the rest client's
 * RestTemplate.
 */
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Creates senders of test messages to IFlow endpoints ({url} as given, any method). With
 * authentication, the sender adds basic or bearer authorization of the request context; when the
 * context is CSRF protected, a token is first fetched with GET {url} and "X-CSRF-Token: Fetch".
 * 5xx answers are thrown as HttpServerErrorException, 4xx as HttpClientErrorException.
 */
@Slf4j
public class MessageSenderFactory {

    private final HttpClientsFactory httpClientsFactory;
    private final RequestContext requestContext;

    public MessageSenderFactory(HttpClientsFactory httpClientsFactory, RequestContext requestContext) {
        this.httpClientsFactory = httpClientsFactory;
        this.requestContext = requestContext;
    }

    public MessageSender createMessageSender() {
        // A new IntegrationRestClient is made on every call because this class is not a Spring
        // component and receives its clients factory through the constructor.
        return new MessageSender(new IntegrationRestClient(httpClientsFactory), requestContext);
    }

    public static class MessageSender {

        private final IntegrationRestClient integrationRestClient;
        private final RequestContext defaultRequestContext;

        MessageSender(IntegrationRestClient integrationRestClient, RequestContext defaultRequestContext) {
            this.integrationRestClient = integrationRestClient;
            this.defaultRequestContext = defaultRequestContext;
        }

        /**
         * @param requestContext the context whose credentials are used; null uses the factory's
         */
        public ResponseEntity<String> sendMessage(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request) {
            // A null argument falls back to the context the factory was built with.
            RequestContext context = requestContext != null ? requestContext : defaultRequestContext;
            // Auth headers are built as for the public API, whatever host the url points to.
            HttpHeaders authHeaders = integrationRestClient.createAuthHeaders(context, IntegrationApi.CPI_PUBLIC);
            return send(context, url, httpMethod, request, authHeaders);
        }

        public ResponseEntity<String> sendMessageWithoutAuthentication(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request) {
            RequestContext context = requestContext != null ? requestContext : defaultRequestContext;
            // An empty HttpHeaders stands for no authentication. The CSRF step still runs for a
            // protected context, so the token is then fetched without credentials.
            return send(context, url, httpMethod, request, new HttpHeaders());
        }

        private ResponseEntity<String> send(RequestContext context, String url, HttpMethod httpMethod, HttpEntity<byte[]> request, HttpHeaders authHeaders) {
            // URI.create throws IllegalArgumentException for a malformed url, before any request
            // is sent.
            URI uri = URI.create(url);
            HttpHeaders headers = new HttpHeaders();
            if (request != null) {
                // Caller headers are copied first and auth headers are added after them; addAll
                // appends, so if the caller also set Authorization, both values stay.
                headers.addAll(request.getHeaders());
            }
            headers.addAll(authHeaders);
            if (context != null && context.isCsrfProtected()) {
                // authHeaders is passed separately so that the token-fetch GET is authenticated
                // the same way as the message itself; the token is added to headers.
                integrationRestClient.addCsrfToken(uri, authHeaders, headers);
            }
            log.debug("Sending message: {} {}", httpMethod, uri);
            // The answer body is read as a String. A null request sends no body and no caller
            // headers.
            return integrationRestClient.getRestTemplate().exchange(
                uri,
                httpMethod,
                new HttpEntity<>(request != null ? request.getBody() : null, headers),
                String.class
            );
        }
    }
}
