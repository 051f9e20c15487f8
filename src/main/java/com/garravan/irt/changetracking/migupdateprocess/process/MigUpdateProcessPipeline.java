/*
 * Camel route that receives the finished synchronization event sent to the destination set by
 * MigUpdateProcessStarter. It takes the process id from the event, lets the synchronization
 * service throw if the synchronization failed, and then runs the execution service. Any exception
 * goes to the catch branch, which logs it and finishes the process as FAILED. The beans are named
 * by string, so renaming either bean breaks the route only at runtime.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Continues a MIG update process once the MIG has been synchronized: all its segments and fields
 * are enabled in TPM, or the process is finished with the error.
 */
@Slf4j
@Component
public class MigUpdateProcessPipeline extends RouteBuilder {

    @Override
    public void configure() {
        from(MigUpdateProcessStarter.DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION)
            .routeId("enableAllSegmentsAndFieldsOfMigAfterInitialSynchronization")
            .setHeader("processId", simple("${body.eventHeaders[MIG_PROCESS_ID]}"))
            .doTry()
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("migUpdateExecutionService", "enableAllSegmentsAndFields")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("MIG update failed. Cause: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("migUpdateExecutionService", "finishWithError")
            .end();
    }
}
