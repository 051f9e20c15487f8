/*
 * Defines the two Camel routes of a tagging process. The first receives one synchronization finish
 * event per agent and forwards the process id to the second only after the last agent reports. The
 * second applies the rules. Both routes catch any exception and pass the processId and
 * errorMessage headers to finishWithError, which marks the process FAILED.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Tagging process routes: after the synchronizations of all agents of the rules (or right away),
 * the rules are applied.
 */
@Slf4j
@Component
public class TaggingProcessPipeline extends RouteBuilder {

    @Override
    public void configure() {
        // processId is set from the event before any bean runs, so a failure in the
        // synchronization check still reaches finishWithError with the id. The filter lets through
        // only the non-null body returned for the last finished agent.
        from(TaggingProcessStarter.DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION)
            .routeId("continueTaggingProcessAfterInitialSynchronization")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .setHeader("processId", simple("${body.eventHeaders[TAGGING_PROCESS_ID]}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("taggingProcessExecutor", "registerFinishedSynchronization")
                .filter(body().isNotNull())
                    .to(TaggingProcessStarter.TAGGING_PROCESS_ROUTE)
                .end()
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Synchronization before tagging failed. Cause: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("taggingProcessExecutor", "finishWithError")
            .end();

        // The body is the process id. It is copied into the processId header, which tagObjects and
        // finishWithError bind to.
        from(TaggingProcessStarter.TAGGING_PROCESS_ROUTE)
            .routeId("taggingProcess")
            .doTry()
                .setHeader("processId", body())
                .bean("taggingProcessExecutor", "tagObjects")
                .log(LoggingLevel.DEBUG, log, "Tagging process ${header.processId} is finished")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Tagging process failed. Cause: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("taggingProcessExecutor", "finishWithError")
            .end();
    }
}
