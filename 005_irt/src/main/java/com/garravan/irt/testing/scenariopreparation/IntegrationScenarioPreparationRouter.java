/*
 * Runs scenario preparation as three Camel routes that pass work to Spring beans looked up by
 * name. The direct entry route prepares the result entry and agent model and sends out the initial
 * synchronization requests. The SEDA route takes each synchronization-finished event and calls the
 * update route once every related request of that preparation has finished. The update route
 * applies each result item's change, then sends post-synchronization requests. Headers such as
 * requestId, agentId and synchronizationRequest carry state between steps, and
 * finishScenariosPreparation closes the preparation on empty input, on failure, or when the update
 * route ends.
 */
package com.garravan.irt.testing.scenariopreparation;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@SuppressWarnings({"checkstyle:MissingJavadocMethod"})
public class IntegrationScenarioPreparationRouter extends RouteBuilder {

    @Override
    public void configure() throws Exception {

        // Order matters: each bean call receives the body returned by the previous one, and the
        // last returns the collection of initial synchronization requests. If that collection is
        // empty, no synchronization result will arrive, so the preparation is finished here.
        // Otherwise each request is sent on its own, with its agentId and the request itself set
        // as headers. Any throwable is logged with the requestId, message and stack trace, and the
        // preparation is then finished so it does not stay open.
        from("direct:integrationScenarioPreparationRoute").routeId("integrationScenarioPreparationRoute")
            .doTry()
                .bean("integrationScenarioPreparationService", "createScenarioPreparationResultEntry")
                .bean("integrationScenarioPreparationService", "initializeAgentModel")
                .bean("integrationScenarioPreparationService", "createInitialSynchronizationRequests")
                .choice()
                    .when(simple("${body.size()} == 0"))
                        .bean("integrationScenarioPreparationService", "finishScenariosPreparation")
                    .endChoice()
                    .otherwise()
                        .split(body())
                            .log(LoggingLevel.DEBUG, log, "Starting synchronization ${body}.")
                            .setHeader("agentId", simple("${body.agentId}"))
                            .setHeader("synchronizationRequest", body())
                            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                        .end()
                    .endChoice()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Scenario preparation request ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("integrationScenarioPreparationService", "finishScenariosPreparation")
        .endDoTry()
            .doFinally()
        .end();

        // Consumes synchronization-finished events with up to five concurrent consumers;
        // purgeWhenStopping drops queued events when the route stops. The event is kept in a
        // header before processSynchronizationResult replaces the body, and the requestId and
        // organizationId headers are read from that new body. The update starts only when the two
        // counts match. For example, with three related requests the first two events are only
        // logged at debug level, and the third, with three finished, goes to
        // piScenarioUpdateRoute. A failure logs the error and finishes the preparation.
        from("seda:integrationScenarioPreparationAfterInitialSynchronization?purgeWhenStopping=true&concurrentConsumers=5")
            .routeId("integrationScenarioPreparationAfterInitialSynchronizationRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("integrationScenarioPreparationService", "processSynchronizationResult")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .choice()
                    .when(simple("${body.relatedSynchronizationRequests.size()} == ${body.finishedSynchronizationRequests.size()}"))
                        .to("direct:piScenarioUpdateRoute")
                    .endChoice()
                    .otherwise()
                        .log(LoggingLevel.DEBUG, log, "Skipping synchronization result ${header.synchronizationFinishedEvent}, because it is not the last.")
                    .endChoice()
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of synchronization result ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("integrationScenarioPreparationService", "finishScenariosPreparation")
            .endDoTry();


        // The three setup beans run in order and leave the result entry as the body; its
        // resultItems are then split and processed in parallel on the
        // integrationScenarioPreparationPool executor. Each item is routed by requestEntry.type,
        // and a type that matches none of the five branches is only logged. The inner catch passes
        // a failing item to doCatchScenariosUpdateFailure, so the split carries on with the other
        // items. Camel's split then restores the pre-split body for activateChangelistIfNeeds and
        // createPostSynchronizationRequests, whose requests go out one by one with batchMode set
        // to false. doFinally finishes the preparation whether the update succeeded or failed.
        from("direct:piScenarioUpdateRoute").routeId("piScenarioUpdateRoute")
            .doTry()
                .bean("integrationScenarioPreparationService", "initSourceIntegrationObjectModel")
                .bean("integrationScenarioPreparationService", "enrichRequestsWithIntegrationObjectModel")
                .bean("integrationScenarioPreparationService", "setScenarioUpdateStageAndReturnResultEntry")
                .split(simple("${body.resultItems}"))
                    .executorService("integrationScenarioPreparationPool")
                    .doTry()
                        .log(LoggingLevel.DEBUG, log, "Processing ScenarioUpdateResultItem: ${body}")
                        .choice()
                            .when(simple("${body.requestEntry.type} == 'AddProModuleRequest'"))
                                .bean("addPiModuleService", "addModule")
                                .bean("piModuleManagementService", "updateChangedChannelsAndResultEntry")
                            .endChoice()
                            .when(simple("${body.requestEntry.type} == 'RemoveProModuleRequest'"))
                                .bean("removePiModuleService", "removeModule")
                                .bean("piModuleManagementService", "updateChangedChannelsAndResultEntry")
                            .endChoice()
                            .when(simple("${body.requestEntry.type} == 'UpdateLoggingConfigurationRequest'"))
                                .bean("updateLoggingConfigurationService", "updateLoggingConfiguration")
                                .bean("updateLoggingConfigurationService", "updateChangedIntegrationScenarioAndResultEntry")
                            .endChoice()
                            .when(simple("${body.requestEntry.type} == 'AddApiProxyPoliciesRequest'"))
                                .bean("apiProxyConfigurationService", "addApiProxyPolicies")
                            .endChoice()
                            .when(simple("${body.requestEntry.type} == 'RemoveApiProxyPoliciesRequest'"))
                                .bean("apiProxyConfigurationService", "removeApiProxyPolicies")
                            .endChoice()
                        .end()
                        .log(LoggingLevel.DEBUG, log, "ScenarioUpdateResultItem ${body} was successfully processed.")
                    .endDoTry()
                    .doCatch(Throwable.class)
                        .log(
                            LoggingLevel.ERROR, log,
                            "ScenarioUpdateResultItem for integration object ${body.requestEntry.integrationObjectId} (request id: ${header.requestId}) failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                        ).bean("integrationScenarioPreparationService", "doCatchScenariosUpdateFailure")
                    .end()
                .end()
                .bean("integrationScenarioPreparationService", "activateChangelistIfNeeds")
                .bean("integrationScenarioPreparationService", "createPostSynchronizationRequests")
                .split(body())
                    .log(LoggingLevel.DEBUG, log, "Starting post synchronization ${body}.")
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("batchMode", simple("false"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .end()
                .log(LoggingLevel.DEBUG, log, "PI scenario update ${header.requestId} finished.")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("PI scenario update ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .endDoTry()
            .doFinally()
                .bean("integrationScenarioPreparationService", "finishScenariosPreparation")
        .end();
    }
}
