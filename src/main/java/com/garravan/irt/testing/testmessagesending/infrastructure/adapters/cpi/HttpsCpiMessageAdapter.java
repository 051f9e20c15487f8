/*
 * Sends the recorded payload unchanged over the HTTPS sender path. Headers come from the base
 * class, the URL is the iflmap base plus /http plus the sender address from the metadata, and the
 * method is the recorded one, or POST when none was recorded.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * HTTPS sender adapter: the payload is sent as is to /http/{address} with the recorded method.
 */
@Slf4j
@Component
public class HttpsCpiMessageAdapter extends CpiMessageAdapter {

    public HttpsCpiMessageAdapter(CommonMessageAdapter commonMessageAdapter) {
        super(commonMessageAdapter);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: {}", messageSendingContext);
        HttpHeaders httpHeaders = buildHeaders(messageSendingContext);
        // Only XML messages get a default XML Content-Type, and only when none came from the
        // recorded properties or the context. Other message types keep exactly the headers built
        // above.
        if (messageSendingContext.getMessageType() == FileType.XML) {
            CommonMessageAdapter.setDefaultXmlContentTypeIfMissing(httpHeaders, messageSendingContext.getDefaultContentTypeCharset());
        }
        String url = buildUrl(messageSendingContext, HTTP_PATH_PREFIX, messageSendingContext.getSenderMetadata().getUrl());
        return send(messageSendingContext, messageSendingContext.getMessagePayload(), httpHeaders, url, resolveHttpMethod(messageSendingContext));
    }
}
