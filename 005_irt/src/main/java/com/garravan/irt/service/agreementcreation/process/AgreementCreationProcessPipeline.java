/*
 * Camel routes that drive an agreement-creation process. The starter queues the context onto the
 * creation route, which creates the agreement and hands a synchronization request to the CTT
 * synchronization filtering route. A message on the post-synchronization route recovers the
 * processId, checks that the synchronization did not fail, and forwards to the finishing route,
 * where the finalizer records COMPLETED. Each route stamps its route id into failedRoute before
 * jumping to the failure route.
 */
package com.garravan.irt.service.agreementcreation.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Camel pipeline for agreement-creation processes: the creation route, the route that runs after the
 * post-synchronization, the finishing route and the failure route. Every route sends failures to
 * {@code direct:finishAgreementCreationProcessAfterFailure}, which closes the tracking context as failed.
 */
@Service
@Slf4j
@NoArgsConstructor
public class AgreementCreationProcessPipeline extends RouteBuilder {

    /**
     * seda queues messages and runs them on a separate thread. purgeWhenStopping drops queued
     * messages when the route stops, so a process queued at shutdown is never finalized and its
     * context stays unfinished in the cache until expiry.
     */
    public static final String AGREEMENT_CREATION_CREATION_ROUTE = "seda:agreementCreation?purgeWhenStopping=true";
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishAgreementCreationProcessAfterPostSynchronizationRoute?purgeWhenStopping=true";
    /**
     * direct runs synchronously on the caller's thread, so the failure route executes inside the
     * catching route's exchange with its headers.
     */
    public static final String FINISH_AGREEMENT_CREATION_PROCESS_WITH_FAILURE_ROUTE = "direct:finishAgreementCreationProcessAfterFailure";
    public static final String FINISH_AGREEMENT_CREATION_PROCESS_ROUTE = "seda:finishAgreementCreationProcess?purgeWhenStopping=true";

    @Override
    public void configure() throws Exception {
        // The body starts as the process context sent by the starter. Each bean call replaces the
        // body with its return value, so after preparePostSynchronizationRequest the body must
        // expose agentId for the header below.
        from(AGREEMENT_CREATION_CREATION_ROUTE)
            .routeId("agreementCreationRoute")
            .doTry()
                .bean("agreementCreationService", "validateAgreementCreationUniqueness")
                .bean("agreementCreationService", "createAgreement")
                .bean("agreementCreationProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                // hand the synchronization request over to the CTT synchronization filtering core route
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_CREATION_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // The incoming body is the synchronization-finished event. It is copied into a header
        // first, because the following bean calls may replace the body.
        from(DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishAgreementCreationProcessAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader("processId")
                    .method("agreementCreationProcessSynchronizationService", "fetchProcessId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to(FINISH_AGREEMENT_CREATION_PROCESS_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_CREATION_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // No step on this success path sets errorMessage, so the finalizer records COMPLETED
        // unless the header arrives already set. The log reads processTitle from the context the
        // finalizer returns.
        from(FINISH_AGREEMENT_CREATION_PROCESS_ROUTE)
            .routeId("finishAgreementCreationProcess")
            .doTry()
                .bean("agreementCreationProcessFinalizer", "finishAgreementCreationProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "${body.processTitle} is finished")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_CREATION_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // The fixed errorMessage, which includes the processId header, is set before
        // camelExceptionHandler runs and is non-blank, so the finalizer marks the context FAILED.
        from(FINISH_AGREEMENT_CREATION_PROCESS_WITH_FAILURE_ROUTE)
            .routeId("finishAgreementCreationProcessAfterFailureRouter")
            .setHeader("errorMessage", simple("Agreement creation process ${header.processId} failed"))
            .process("camelExceptionHandler")
            .bean("agreementCreationProcessFinalizer", "finishAgreementCreationProcessIfRegistered");
    }
}
