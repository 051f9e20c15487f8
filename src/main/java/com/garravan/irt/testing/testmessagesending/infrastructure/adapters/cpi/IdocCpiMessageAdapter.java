/*
 * Sends IDoc messages over the CXF path in the same steps as the SOAP adapter. The payload is put
 * into a SOAP envelope when needed, a default XML content type is added when missing, and the
 * request is always posted, whatever method was recorded.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * IDoc (SOAP) sender adapter: the IDoc XML is sent inside a SOAP envelope to /cxf/{address}, as
 * the IDoc adapter of CPI expects it.
 */
@Slf4j
@Component
public class IdocCpiMessageAdapter extends CpiMessageAdapter {

    public IdocCpiMessageAdapter(CommonMessageAdapter commonMessageAdapter) {
        super(commonMessageAdapter);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: {}", messageSendingContext);
        // The envelope is built with the resolved encoding: the inbound payload's encoding when
        // present, else the default charset or UTF-8. The wrapped bytes are what gets sent.
        byte[] payload = commonMessageAdapter.wrapToSoapEnvelopIfNecessary(
            messageSendingContext.getMessagePayload(),
            resolveEncoding(messageSendingContext)
        );
        HttpHeaders httpHeaders = buildHeaders(messageSendingContext);
        // The default is applied after buildHeaders, so a recorded or context Content-Type is kept
        // and only a missing one is filled in.
        CommonMessageAdapter.setDefaultXmlContentTypeIfMissing(httpHeaders, messageSendingContext.getDefaultContentTypeCharset());
        String url = buildUrl(messageSendingContext, CXF_PATH_PREFIX, messageSendingContext.getSenderMetadata().getUrl());
        return send(messageSendingContext, payload, httpHeaders, url, HttpMethod.POST);
    }
}
