/*
 * Mutable carrier of the inputs for sending one test message: payload, target agent and URLs, HTTP
 * method and headers, CSRF and OAuth choices, sender metadata and run-step values; Lombok supplies
 * getters, setters, a builder and an all-args constructor.
 */
package com.garravan.irt.testing.testmessagesending.application.dto;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
public class MessageSendingContext {

    /**
     * Fields marked for exclusion stay out of toString, so printing a context shows only headers,
     * sender metadata, relay and OAuth URLs, the wrapper key, request context, run-step values and
     * the HTTP-error flag.
     */
    @ToString.Exclude
    private byte[] messagePayload;

    @ToString.Exclude
    private Agent testSystemAgent;

    @ToString.Exclude
    private HttpEntity<byte[]> request;

    @ToString.Exclude
    private String url;

    @ToString.Exclude
    private HttpMethod httpMethod;

    @ToString.Exclude
    private RequestMethod requestMethod;

    /**
     * Primitive flags are false unless set, including when the builder is used without them.
     */
    @ToString.Exclude
    private boolean csrfProtected;

    @ToString.Exclude
    private MessageSenderFactory messageSenderFactory;

    @ToString.Exclude
    private String iflmapUrl;

    private HttpHeaders httpHeaders;

    private SenderMetadata senderMetadata;

    @ToString.Exclude
    private BlobStoreEntry inboundMessagePayload;

    private String httpToDirectChannelUrl;

    private String httpToJmsChannelUrl;

    private String oauthUrl;

    private String restTemplateWrapperKey;

    @ToString.Exclude
    private boolean shouldUseOauth;

    private RequestContext requestContext;

    private Map<String, String> runStepPropertyValues;

    @ToString.Exclude
    private FileType messageType;

    private boolean handleHttpError;

    @ToString.Exclude
    private String defaultContentTypeCharset;

}
