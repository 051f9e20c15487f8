/*
 * Replays a recorded XI multipart message over the CXF path. The bytes are decoded with the
 * resolved encoding, the first message id is replaced by a fresh UUID, and the hop list is
 * removed. The multipart/related content type is then derived from the rewritten text, and the
 * text is encoded back with the same encoding. The result is always posted, and the derived type
 * overrides any other Content-Type.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi.MultipartRelatedContentTypeHeaderBuilder;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi.XiPayloadTransformer;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * XI sender adapter: the recorded XI multipart message gets a new message id (XI rejects a
 * repeated one) and loses its hop list, then is posted to /cxf/{address} as multipart/related.
 */
@Slf4j
@Component
public class XiCpiMessageAdapter extends CpiMessageAdapter {

    public XiCpiMessageAdapter(CommonMessageAdapter commonMessageAdapter) {
        super(commonMessageAdapter);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: {}", messageSendingContext);
        String encoding = resolveEncoding(messageSendingContext);
        byte[] payload;
        String contentType;
        try {
            // Decoding to a string lets the rewrites work on text; the same encoding is used to
            // encode it back, so characters round-trip.
            String multipartRequestGroup = new String(messageSendingContext.getMessagePayload(), encoding);
            // A new random UUID is used on every call, so two sends of the same recording never
            // share a message id.
            multipartRequestGroup = XiPayloadTransformer.replaceFirstMessageId(multipartRequestGroup, UUID.randomUUID().toString());
            multipartRequestGroup = XiPayloadTransformer.removeHopList(multipartRequestGroup);
            // The content type is derived after both rewrites, from the exact text that will be
            // sent.
            contentType = MultipartRelatedContentTypeHeaderBuilder.buildMultipartRelatedContentType(multipartRequestGroup);
            payload = multipartRequestGroup.getBytes(encoding);
        } catch (UnsupportedEncodingException ex) {
            // Both the decode and the encode can raise this; either way it becomes an
            // ApplicationException naming the encoding.
            throw new ApplicationException("Unsupported encoding of XI message: " + encoding, ex);
        }
        HttpHeaders httpHeaders = buildHeaders(messageSendingContext);
        // set overrides any recorded or context Content-Type, which would not describe this
        // rebuilt multipart body.
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, contentType);
        String url = buildUrl(messageSendingContext, CXF_PATH_PREFIX, messageSendingContext.getSenderMetadata().getUrl());
        return send(messageSendingContext, payload, httpHeaders, url, HttpMethod.POST);
    }
}
