/*
 * Reaches a ProcessDirect address through a helper IFlow. The target address from the sender
 * metadata is sent as a header, and the request goes to the HTTP-to-ProcessDirect channel URL
 * under the /http prefix, always as POST. The payload and the other headers are passed through
 * unchanged from the base class. A CPI failure without a processing log id whose message mentions
 * 404 becomes IrtHttpToProcessDirectIFlowException with the original as cause. Other failures are
 * rethrown unchanged.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IrtHttpToProcessDirectIFlowException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * ProcessDirect sender: CPI has no external endpoint for ProcessDirect, so the message goes to
 * the helper IFlow "HTTP to ProcessDirect" ({@code httpToDirectChannelUrl}), which forwards it to
 * the ProcessDirect address given in the {@value #PROCESS_DIRECT_ADDRESS_HEADER} header.
 */
@Slf4j
@Component
public class ProcessDirectCpiMessageAdapter extends CpiMessageAdapter {

    static final String PROCESS_DIRECT_ADDRESS_HEADER = "ProcessDirectAddress";

    public ProcessDirectCpiMessageAdapter(CommonMessageAdapter commonMessageAdapter) {
        super(commonMessageAdapter);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: {}", messageSendingContext);
        HttpHeaders httpHeaders = buildHeaders(messageSendingContext);
        // set overrides any recorded or context header with this name, so the forwarding target
        // always comes from the sender metadata.
        httpHeaders.set(PROCESS_DIRECT_ADDRESS_HEADER, messageSendingContext.getSenderMetadata().getUrl());
        // The helper channel address decides the URL. Example: base "host/" and channel "toDirect"
        // give "host/http/toDirect".
        String url = buildUrl(messageSendingContext, HTTP_PATH_PREFIX, messageSendingContext.getHttpToDirectChannelUrl());
        try {
            return send(messageSendingContext, messageSendingContext.getMessagePayload(), httpHeaders, url, HttpMethod.POST);
        } catch (CpiMessageProcessingException ex) {
            // No processing log and a 404: the helper IFlow is not deployed on the tenant.
            if (StringUtils.isEmpty(ex.getMessageProcessingLogId()) && StringUtils.contains(ex.getMessage(), "404")) {
                throw new IrtHttpToProcessDirectIFlowException(IrtHttpToProcessDirectIFlowException.DEFAULT_ERROR_MESSAGE, ex);
            }
            // Failures that have a processing log id, or that do not mention 404, propagate
            // unchanged.
            throw ex;
        }
    }
}
