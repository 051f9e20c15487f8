/*
 * HttpClient request interceptor that strips the body framing headers from every request, and the
 * SOAPAction header as well when its flag is set. The flag is fixed at construction, so one
 * instance treats all the requests it sees alike.
 */
package com.garravan.irt.pro.util;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Runs first on each SOAP request: drops the Content-Length and Transfer-Encoding headers that the
 * Spring WS connection already set, since HttpClient sets its own from the entity and refuses a
 * request that carries them twice. With removeSoapActionHeader, the SOAPAction header is dropped
 * too, for servers that reject it.
 */
public class RemoveSoapHeadersInterceptor implements HttpRequestInterceptor {

    private static final String SOAP_ACTION_HEADER = "SOAPAction";

    /**
     * When false, the SOAPAction header is always left in place.
     */
    private final boolean removeSoapActionHeader;

    public RemoveSoapHeadersInterceptor(boolean removeSoapActionHeader) {
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) {
        // removeHeaders drops every header of that name, so duplicates all go; the containsHeader
        // check only skips the call when the header is absent.
        if (request.containsHeader(HttpHeaders.TRANSFER_ENCODING)) {
            request.removeHeaders(HttpHeaders.TRANSFER_ENCODING);
        }
        if (request.containsHeader(HttpHeaders.CONTENT_LENGTH)) {
            request.removeHeaders(HttpHeaders.CONTENT_LENGTH);
        }
        // Independent of the two framing headers above, which are removed whatever this flag says.
        if (removeSoapActionHeader && request.containsHeader(SOAP_ACTION_HEADER)) {
            request.removeHeaders(SOAP_ACTION_HEADER);
        }
    }
}
