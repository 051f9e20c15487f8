/*
 * Posts SOAP messages to the CXF path. The payload is put into an envelope only when needed, using
 * the resolved encoding. The headers get a default XML content type when none is present, and the
 * URL is the iflmap base plus /cxf plus the sender address. The recorded method is ignored.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * SOAP sender adapter: the payload is wrapped into a SOAP envelope unless it already is one and
 * posted to /cxf/{address} as text/xml.
 */
@Slf4j
@Component
public class SoapCpiMessageAdapter extends CpiMessageAdapter {

    public SoapCpiMessageAdapter(CommonMessageAdapter commonMessageAdapter) {
        super(commonMessageAdapter);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: {}", messageSendingContext);
        // Wrapping happens before the headers are built and uses the same encoding rule as the
        // IDoc adapter.
        byte[] payload = commonMessageAdapter.wrapToSoapEnvelopIfNecessary(
            messageSendingContext.getMessagePayload(),
            resolveEncoding(messageSendingContext)
        );
        HttpHeaders httpHeaders = buildHeaders(messageSendingContext);
        CommonMessageAdapter.setDefaultXmlContentTypeIfMissing(httpHeaders, messageSendingContext.getDefaultContentTypeCharset());
        String url = buildUrl(messageSendingContext, CXF_PATH_PREFIX, messageSendingContext.getSenderMetadata().getUrl());
        // POST is fixed for this adapter; resolveHttpMethod is not consulted.
        return send(messageSendingContext, payload, httpHeaders, url, HttpMethod.POST);
    }
}
