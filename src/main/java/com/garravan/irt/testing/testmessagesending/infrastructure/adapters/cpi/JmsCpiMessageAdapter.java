/*
 * Sends JMS messages through a helper IFlow rather than to the sender address. The address from
 * the sender metadata becomes the queue name header, and the URL is built from the HTTP-to-JMS
 * channel URL under /http. The request is always posted. A failure that carries no processing log
 * id and mentions 404 is turned into IrtHttpToJmsIFlowException with the cause kept; every other
 * CPI processing failure is rethrown unchanged.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IrtHttpToJmsIFlowException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * JMS sender: the message goes to the helper IFlow "HTTP to JMS" ({@code httpToJmsChannelUrl}),
 * which puts it into the queue given in the {@value #JMS_QUEUE_NAME_HEADER} header.
 */
@Slf4j
@Component
public class JmsCpiMessageAdapter extends CpiMessageAdapter {

    static final String JMS_QUEUE_NAME_HEADER = "JMSQueueName";

    public JmsCpiMessageAdapter(CommonMessageAdapter commonMessageAdapter) {
        super(commonMessageAdapter);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: {}", messageSendingContext);
        HttpHeaders httpHeaders = buildHeaders(messageSendingContext);
        // set replaces any header of this name that came from the recorded properties or the
        // context, so the queue is always the one in the sender metadata.
        httpHeaders.set(JMS_QUEUE_NAME_HEADER, messageSendingContext.getSenderMetadata().getUrl());
        // The URL uses the helper channel address, not the sender address. Example: base "host"
        // and channel "toJms" give "host/http/toJms".
        String url = buildUrl(messageSendingContext, HTTP_PATH_PREFIX, messageSendingContext.getHttpToJmsChannelUrl());
        try {
            return send(messageSendingContext, messageSendingContext.getMessagePayload(), httpHeaders, url, HttpMethod.POST);
        } catch (CpiMessageProcessingException ex) {
            // No processing log and a 404: the helper IFlow is not deployed on the tenant.
            if (StringUtils.isEmpty(ex.getMessageProcessingLogId()) && StringUtils.contains(ex.getMessage(), "404")) {
                throw new IrtHttpToJmsIFlowException(IrtHttpToJmsIFlowException.DEFAULT_ERROR_MESSAGE, ex);
            }
            // Any other failure, including a 404 that has a processing log id, propagates as it
            // was thrown.
            throw ex;
        }
    }
}
