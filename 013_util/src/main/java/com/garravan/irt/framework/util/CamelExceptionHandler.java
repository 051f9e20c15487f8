/*
 * Handles exceptions on Camel routes. It takes the exception that Camel stored in the
 * EXCEPTION_CAUGHT property, logs it under a freshly generated trace id, and writes a consolidated
 * error message and that id back as headers. The incoming errorMessage header supplies the message
 * prefix. The organizationId header decides whether the resulting Trace is kept in TraceRegistry
 * for later lookup by id.
 */
package com.garravan.irt.framework.util;

import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.framework.util.trace.Trace;
import com.garravan.irt.framework.util.trace.TraceRegistry;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CamelExceptionHandler implements Processor {

    private static final String ORGANIZATION_ID_HEADER = "organizationId";
    private static final String ERROR_MESSAGE_HEADER = "errorMessage";
    private static final String TRACE_ID_HEADER = "traceId";

    @Override
    public void process(Exchange exchange) {
        Throwable exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        String organizationId = exchange.getMessage().getHeader(ORGANIZATION_ID_HEADER, String.class);
        String originErrorMessage = exchange.getMessage().getHeader(ERROR_MESSAGE_HEADER, String.class);
        Trace trace = traceException(exception, originErrorMessage, organizationId);

        // Replaces the incoming errorMessage header with the consolidated text, and the traceId
        // header lets a caller fetch the stored trace afterwards.
        exchange.getMessage().setHeader(ERROR_MESSAGE_HEADER, trace.message());
        exchange.getMessage().setHeader(TRACE_ID_HEADER, trace.traceId());
    }

    private Trace traceException(Throwable ex, String originErrorMessage, String organizationId) {
        String traceId = UUID.randomUUID().toString();
        // Wrapping joins the origin message and the trace id, e.g. "Upload failed (trace id:
        // <uuid>)", with the caught exception as cause. A missing header yields "null (trace id:
        // ...)".
        RuntimeException exceptionToLog = new RuntimeException("%s (trace id: %s)"
                .formatted(originErrorMessage, traceId), ex);
        log.error(exceptionToLog.getMessage(), ex);

        String errorMessage = ErrorMessageCollector.collectAndConsolidateErrorMessages(exceptionToLog);
        Trace trace = new Trace(
                traceId,
                organizationId,
                errorMessage,
                ErrorMessageCollector.filterFramesBeforeRestController(ExceptionUtils.getStackTrace(ex))
        );

        // Without an organization id the trace is only logged and returned, never registered.
        if (organizationId != null) {
            TraceRegistry.putTrace(traceId, trace);
        } else {
            log.warn("Couldn't save trace %s because organization id header wasn't propagated".formatted(traceId));
        }
        return trace;
    }
}
