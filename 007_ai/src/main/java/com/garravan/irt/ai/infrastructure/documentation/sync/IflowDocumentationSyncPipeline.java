/*
 * Defines a Camel route that reads sync contexts from an in-memory SEDA queue and passes each one
 * to the execute method of the iflowDocumentationSyncService bean. If that call throws, the catch
 * block records the error on the context and finishes it. A process that fails still reaches its
 * finished state for anyone polling it.
 */
package com.garravan.irt.ai.infrastructure.documentation.sync;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncProcessContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IflowDocumentationSyncPipeline extends RouteBuilder {

    /**
     * SEDA hands messages to a separate consumer thread. purgeWhenStopping drops any queued,
     * unprocessed contexts when the endpoint stops.
     */
    public static final String IFLOW_DOCUMENTATION_SYNC_ROUTE = "seda:iflowDocumentationSync?purgeWhenStopping=true";

    @Override
    public void configure() {
        from(IFLOW_DOCUMENTATION_SYNC_ROUTE)
            .routeId("iflowDocumentationSyncRoute")
            .doTry()
                .bean("iflowDocumentationSyncService", "execute")
            .endDoTry()
            .doCatch(Exception.class)
                .process(exchange -> {
                    // If the body cannot be converted to a context, ctx is null and the failure is
                    // only logged.
                    IflowDocumentationSyncProcessContext ctx = exchange.getIn().getBody(IflowDocumentationSyncProcessContext.class);
                    Exception cause = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
                    if (ctx != null) {
                        // When the caught exception is unavailable, "Unknown error" is recorded
                        // instead of a null message.
                        ctx.setErrorMessage("Sync failed: " + (cause != null ? cause.getMessage() : "Unknown error"));
                        ctx.finish();
                    }
                    log.error("#iflowDocumentationSyncRoute: failed", cause);
                })
            .end();
    }
}
