/*
 * Two Camel routes drive a security content process. The first route performs the remote delete or
 * submit on the process body, turns it into a post-synchronization request and hands that to the
 * CTT synchronization route. The process is not finished there; it resumes when the
 * synchronization sends its finished event to the second route. The second route checks the
 * synchronization outcome, reloads the process, stores the credential for non-deletions and
 * finishes the process. In both routes any exception ends the process as failed.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Remote change (submit or delete) of a security content object, post synchronization, and for
 * submissions the storing of the credential with the synchronized tracked object.
 */
@Slf4j
@Component
public class SecurityContentManagementPipeline extends RouteBuilder {

    @Override
    public void configure() {
        from(SecurityContentManagementProcessManager.PROCESS_ROUTE)
            .routeId("securityContentManagementProcess")
            .doTry()
                .choice()
                    .when(simple("${body.securityContentManagementProcessRequest.securityContentRequestDto.operation} == 'DELETE'"))
                        .bean("securityContentManagementService", "deleteSecurityContentObject")
                    .otherwise()
                        .bean("securityContentManagementService", "submitSecurityContentObject")
                .end()
                .bean("securityContentManagementProcessManager", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Security content management failed. Cause: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("securityContentManagementProcessManager", "finish")
            .end();

        from(SecurityContentManagementProcessManager.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishSecurityContentManagementAfterPostSynchronization")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("securityContentManagementProcessManager", "retrieveProcessAfterPostSynchronization")
                .setHeader("processId", simple("${body.requestId}"))
                .filter(simple("${body.securityContentManagementProcessRequest.securityContentRequestDto.operation} != 'DELETE'"))
                    .bean("securityContentManagementService", "updateSecurityContentCredentialObject")
                .end()
                .setHeader("errorMessage", constant(""))
                .bean("securityContentManagementProcessManager", "finish")
            .endDoTry()
            .doCatch(Exception.class)
                .filter(header("processId").isNull())
                    .bean("securityContentManagementProcessManager", "retrieveProcessAfterPostSynchronization")
                    .setHeader("processId", simple("${body.requestId}"))
                .end()
                .setHeader("errorMessage", simple("Security content management failed after synchronization. Cause: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("securityContentManagementProcessManager", "finish")
            .end();
    }
}
