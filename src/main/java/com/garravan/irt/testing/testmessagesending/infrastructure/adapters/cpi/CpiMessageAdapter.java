/*
 * Gives the CPI sender adapters one shared send path. A subclass prepares its payload, calls
 * buildHeaders and buildUrl, picks a method, and finishes with send. send stores the URL, method
 * and request on the MessageSendingContext before passing them to CommonMessageAdapter. The
 * context is therefore changed as a side effect, and callers can read what was actually sent after
 * the call. The CommonMessageAdapter held here serves both the sending call and payload helpers
 * such as SOAP wrapping.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;
import com.garravan.irt.common.utils.HttpHeadersFilterUtils;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Sends a test message to a CPI runtime through one kind of sender adapter. The concrete adapter
 * decides the endpoint (e.g. /http/..., /cxf/...), the payload form and the headers.
 */
public abstract class CpiMessageAdapter {

    /**
     * CPI path prefix of endpoints served by the HTTPS sender adapter.
     */
    protected static final String HTTP_PATH_PREFIX = "/http";

    /**
     * CPI path prefix of endpoints served by the SOAP, IDoc and XI sender adapters.
     */
    protected static final String CXF_PATH_PREFIX = "/cxf";

    protected final CommonMessageAdapter commonMessageAdapter;

    protected CpiMessageAdapter(CommonMessageAdapter commonMessageAdapter) {
        this.commonMessageAdapter = commonMessageAdapter;
    }

    public abstract MessageSendingResult sendMessage(MessageSendingContext messageSendingContext);

    /**
     * Copies the context headers and adds the recorded run step properties that are plain message
     * headers (adapter-specific and CPI internal ones are filtered out); the context headers win.
     */
    protected HttpHeaders buildHeaders(MessageSendingContext messageSendingContext) {
        // Headers are filled in two passes into a fresh map: first the recorded ones, then the
        // context ones. A later put replaces a recorded header of the same name, which is how the
        // context headers win.
        HttpHeaders httpHeaders = new HttpHeaders();
        if (messageSendingContext.getRunStepPropertyValues() != null) {
            HttpHeaders recordedHeaders = HttpHeadersFilterUtils.filterHeaders(messageSendingContext.getRunStepPropertyValues());
            recordedHeaders.forEach((name, values) -> {
                // Content-Length is dropped because subclasses may wrap or rewrite the payload, so
                // the recorded length need not match the bytes sent. The name compare ignores
                // case, as header names do.
                if (!StringUtils.equalsIgnoreCase(name, HttpHeaders.CONTENT_LENGTH)) {
                    httpHeaders.put(name, values);
                }
            });
        }
        if (messageSendingContext.getHttpHeaders() != null) {
            messageSendingContext.getHttpHeaders().forEach(httpHeaders::put);
        }
        return httpHeaders;
    }

    protected String resolveEncoding(MessageSendingContext messageSendingContext) {
        // A present inbound payload decides the encoding, and its value is returned as is, even
        // when blank. Otherwise the default content type charset is used, or UTF-8 when that is
        // blank, e.g. null and no default gives "UTF-8".
        if (messageSendingContext.getInboundMessagePayload() != null) {
            return messageSendingContext.getInboundMessagePayload().getEncoding();
        }
        return StringUtils.defaultIfBlank(messageSendingContext.getDefaultContentTypeCharset(), StandardCharsets.UTF_8.name());
    }

    protected String buildUrl(MessageSendingContext messageSendingContext, String pathPrefix, String address) {
        // A null address becomes "" and then "/", and a missing leading slash is added. Example:
        // iflmap URL "host/", prefix "/http", address "orders" gives "host/http/orders".
        String address0 = StringUtils.defaultString(address);
        if (!address0.startsWith("/")) {
            address0 = "/" + address0;
        }
        // Only one trailing slash of the base URL is removed, so base and prefix are joined
        // without a doubled slash.
        return StringUtils.removeEnd(messageSendingContext.getIflmapUrl(), "/") + pathPrefix + address0;
    }

    protected HttpMethod resolveHttpMethod(MessageSendingContext messageSendingContext) {
        RequestMethod requestMethod = messageSendingContext.getRequestMethod();
        // No recorded method means POST; otherwise the recorded enum constant is mapped to the
        // Spring method by its name.
        return requestMethod == null ? HttpMethod.POST : HttpMethod.valueOf(requestMethod.name());
    }

    protected MessageSendingResult send(
        MessageSendingContext messageSendingContext,
        byte[] payload,
        HttpHeaders httpHeaders,
        String url,
        HttpMethod httpMethod
    ) {
        // The context is updated before the call, so URL, method and request stay on it even when
        // the call throws.
        messageSendingContext.setUrl(url);
        messageSendingContext.setHttpMethod(httpMethod);
        HttpEntity<byte[]> request = new HttpEntity<>(payload, httpHeaders);
        messageSendingContext.setRequest(request);
        return commonMessageAdapter.sendMessageToCpiIFlow(
            messageSendingContext.getRequestContext(),
            request,
            url,
            httpMethod,
            messageSendingContext.getMessageSenderFactory(),
            messageSendingContext.isHandleHttpError()
        );
    }
}
