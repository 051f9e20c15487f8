/*
 * Camel routes for a transport process. The queue route calls the execution service and then three
 * finalizer steps in order and logs completion. On any exception it sets an errorMessage header
 * and passes the exchange to a direct route. That route puts the requestId header back into the
 * body and calls finishTransportProcessIfRegistered.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Runs a registered transport process: execution of the objects on the target system, then
 * finalization (item statuses, ticket links, tags, transport status), then finishing (traces,
 * completion event, unregistering). Any failure finishes the process with the error message.
 * The body is the request id of the registered process.
 */
@Slf4j
@Service
public class TransportProcessPipeline extends RouteBuilder {

    /**
     * purgeWhenStopping drops queued process requests when the route stops.
     */
    public static final String PROCESS_ROUTE = "seda:process/transport?purgeWhenStopping=true";

    static final String FINISH_PROCESS_WITH_FAILURE_ROUTE = "direct:process/transport/finishAfterUnexpectedFailure";

    @Override
    public void configure() {
        from(PROCESS_ROUTE)
            .routeId("transportProcessRoute")
            .doTry()
                .bean("transportProcessExecutionService", "executeTransportProcess")
                .bean("transportProcessFinalizer", "updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds")
                .bean("transportProcessFinalizer", "setCompletedStageForTransportProcess")
                .bean("transportProcessFinalizer", "finishTransportProcess")
                .log(LoggingLevel.INFO, log, "Transport process ${header.requestId} completed")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Transport process failed. Cause: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "Transport process ${header.requestId} failed: ${exception.stacktrace}")
                .to(FINISH_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        from(FINISH_PROCESS_WITH_FAILURE_ROUTE)
            .routeId("finishTransportProcessAfterUnexpectedFailureRoute")
            .setBody(header("requestId"))
            .bean("transportProcessFinalizer", "finishTransportProcessIfRegistered");
    }
}
