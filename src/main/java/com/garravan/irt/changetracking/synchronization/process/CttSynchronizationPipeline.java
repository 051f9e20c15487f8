/*
 * Camel routes that run change tracking synchronizations per agent. The filtering route creates a
 * synchronization result and joins it with the agent's other runs; only a result in stage
 * READY_TO_START enters the agent route. The agent route syncs the object types, builds links and
 * pushes to Git, and always ends in the finish route. The finish route sends one event per joined
 * request and passes the next waiting result through a seda queue back into the agent route. State
 * moves between steps in headers such as agent, synchronizationId, objectTypes and
 * nextSynchronizationResult.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static org.apache.camel.LoggingLevel.DEBUG;
import static org.apache.camel.LoggingLevel.INFO;
import static org.apache.camel.LoggingLevel.WARN;

/**
 * The CTT synchronization engine. Every process that needs fresh tracked objects sends a
 * CttSynchronizationRequest (header "synchronizationRequest", plus "agentId"/"organizationId") to
 * {@link Constants.CoreRoutes#CTT_SYNCHRONIZATION_FILTERING_ROUTE}. The request is joined with the
 * running and waiting synchronizations of its agent; a request that can start runs the agent
 * synchronization, every other one is answered when the run that covers it finishes. At the end of a
 * run a SynchronizationFinishedEvent is sent to the DESTINATION route of every joined request, and
 * the next waiting request of the agent is started.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CttSynchronizationPipeline extends RouteBuilder {

    /**
     * Entered from the filtering route for a startable request, and from the seda route for a
     * waiting one.
     */
    public static final String AGENT_SYNCHRONIZATION_ROUTE = "direct:cttAgentSynchronizationRoute";
    /**
     * Always reached through doFinally, so waiting requests are released even when a run fails.
     */
    public static final String FINISH_SYNCHRONIZATION_ROUTE = "direct:cttFinishSynchronizationRoute";
    /**
     * Target of the PRO branch; the route is consumed outside this class.
     */
    public static final String PRO_SYNCHRONIZATION_ROUTE = "direct:proCttSapAndLinkedObjectsSynchronizationRoute";

    /**
     * Used only by the finish route, which sends each event to an endpoint that is known only at
     * run time.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * In the agent route, the PRO branch saves the body in the objectTypes header and restores it
     * after the two bean calls, so their return values are not passed on. Its forcible flags copy
     * synchronizeTrackedObjectsForcibly, and SAP repository objects are synchronized but not
     * recursively. Other platforms split the types over the pool, each with its own catch, so a
     * failing type is recorded and the others go on. The Git push has its own catch. The outer
     * catch records the failure, and doFinally always runs the finish route.
     */
    @Override
    public void configure() {
        // Any failure while creating or joining is only logged here, so the sender gets no
        // exception. A request that is not READY_TO_START stops at the filter and is answered
        // later by the finish route of the run that covers it.
        from(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.routeId)
            .doTry()
                .bean("trackedObjectsSynchronizationService", "createSynchronizationResult")
                .bean("trackedObjectsSynchronizationProcessJoiner", "joinSynchronizations")
                .log(DEBUG, log, "Synchronization request of agent ${header.agent.systemId}: ${body.stage}, id ${body.synchronizationResultId}")
                .filter(simple("${body.stage} == 'READY_TO_START'"))
                    .setHeader("synchronizationId", simple("${body.synchronizationResultId}"))
                    .to(AGENT_SYNCHRONIZATION_ROUTE)
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .log(WARN, log, "Synchronization request ${header.synchronizationRequest} couldn't be processed: ${exception.message}")
            .end();

        // One run for one agent. Object types are processed one after another in parallel pools;
        // a failing type is recorded and does not stop the others.
        from(AGENT_SYNCHRONIZATION_ROUTE)
            .routeId("cttAgentSynchronizationRoute")
            .log(INFO, log, "Synchronization ${header.synchronizationId} of agent ${header.agent.systemId} is started")
            .doTry()
                .bean("trackedObjectsSynchronizationService", "startSynchronization")
                .choice()
                    .when(simple("${header.agent.platform} == '" + Platform.PRO.name() + "'"))
                        .setHeader("objectTypes", body())
                        .bean("piTrackedObjectsSynchronizationService", "tryToUpdateAgentWithRelevantAdditionalProperties")
                        .setHeader("skipSynchronizationOfProTransports", constant(false))
                        .bean("piTrackedObjectsSynchronizationService", "addPiAdditionalObjectTypes")
                        .setBody(simple("${header.objectTypes}"))
                        .setHeader("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects", simple("${header.synchronizeTrackedObjectsForcibly}"))
                        .setHeader("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects", simple("${header.synchronizeTrackedObjectsForcibly}"))
                        .setHeader("synchronizeUsedSapRepositoryObjects", constant(true))
                        .setHeader("synchronizeAllDependentSapObjectsRecursively", constant(false))
                        .to(PRO_SYNCHRONIZATION_ROUTE)
                    .otherwise()
                        .split(body())
                            .synchronous(true)
                            .executorService("cttSyncObjectTypesPool")
                            .doTry()
                                .setHeader("objectType", body())
                                .setHeader("registry", method(TrackedObjectType.class, "getRegistryTypeByObjectType"))
                                .setHeader("objectTypeSynchronizationContext", method(ObjectTypeSynchronizationContext.class,
                                    "createForType(${header.objectType},${header.agent},${header.synchronizeTrackedObjectsForcibly},${header.synchronizeTrackedObjectsForcibly})"))
                                .bean("trackedObjectTypeSynchronizationService", "prepareObjectsForSync")
                                .log(DEBUG, log, "${body.size} ${header.objectType} objects were prepared for synchronization ${header.synchronizationId}")
                                .split(body())
                                    .synchronous(true)
                                    .executorService("cttSyncObjectsPool")
                                    .bean("trackedObjectVersionSynchronizationService", "syncObjectVersion")
                                .end()
                                .bean("trackedObjectsSynchronizationService", "aggregateProcessedObjects")
                                .bean("trackedObjectsSynchronizationService", "finishSynchronizationResultItems")
                                .bean("trackedObjectsSynchronizationService", "mergeSynchronizationResultItemToSynchronizationResultSynchronized")
                            .endDoTry()
                            .doCatch(Throwable.class)
                                .log(WARN, log, "Synchronization of ${header.objectType} objects failed: ${exception.message}")
                                .setHeader("skipCleanupOfObjectsCache", constant(false))
                                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                            .end()
                        .end()
                .end()
                .bean("trackedObjectsLinkingService", "buildLinksBetweenTrackedObjects")
                .bean("trackedObjectsLinkingService", "linkPiChildObjectsWithPayloads")
                .bean("piTrackedObjectsSynchronizationService", "initObjectNameLinksBetweenChannelsAndSystems")
                .bean("distributionConfigurationsHandler", "checkAndUpdateDistributionConfigurations")
                // A refused Git licence or a failed push does not fail the synchronization.
                .doTry()
                    .bean("trackedObjectsGitSynchronizationService", "pushNewVersionsToGitRepository")
                .endDoTry()
                .doCatch(Throwable.class)
                    .log(WARN, log, "New versions of synchronization ${header.synchronizationId} couldn't be pushed to Git: ${exception.message}")
                .end()
            .endDoTry()
            .doCatch(Throwable.class)
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronization")
            .doFinally()
                .to(FINISH_SYNCHRONIZATION_ROUTE)
            .end();

        // Notifies the joined processes (fire and forget, each destination is a seda route) and
        // starts the next waiting request of the agent.
        from(FINISH_SYNCHRONIZATION_ROUTE)
            .routeId("cttFinishSynchronizationRoute")
            .bean("trackedObjectsSynchronizationService", "finishSynchronization")
            .split(body())
                .doTry()
                    .setHeader("destinationHeaders", method("trackedObjectsSynchronizationService", "buildDestinationHeaders"))
                    .log(DEBUG, log, "Sending synchronization finished event to ${body.eventHeaders[DESTINATION]}")
                    .process(exchange -> {
                        // Each element that finishSynchronization returns is read as a finished
                        // event.
                        com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent event =
                            exchange.getIn().getBody(com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent.class);
                        // Headers built by buildDestinationHeaders in the previous step become the
                        // headers of the outgoing message; the suppression is there because
                        // getHeader with Map.class returns a raw Map.
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> headers = exchange.getIn().getHeader("destinationHeaders", java.util.Map.class);
                        // The target endpoint is read from the event's own DESTINATION header and
                        // converted to text, so each joined request can name a different route.
                        String destination = String.valueOf(event.getEventHeaders().get(
                            com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent.EventHeader.DESTINATION.name()));
                        // InOnly does not wait for a reply. A failed send is logged by the
                        // surrounding catch, and the split goes on to the next event.
                        producerTemplate.sendBodyAndHeaders(destination, ExchangePattern.InOnly, event, headers);
                    })
                .endDoTry()
                .doCatch(Throwable.class)
                    .log(WARN, log, "Synchronization finished event ${body} couldn't be sent: ${exception.message}")
                .end()
            .end()
            .filter(header("nextSynchronizationResult").isNotNull())
                .setBody(header("nextSynchronizationResult"))
                .setHeader("synchronizationId", simple("${body.synchronizationResultId}"))
                .removeHeader("nextSynchronizationResult")
                .removeHeader("synchronizationErrorMessage")
                .log(INFO, log, "Starting waiting synchronization ${header.synchronizationId} of agent ${header.agent.systemId}")
                .to(ExchangePattern.InOnly, "seda:cttStartWaitingSynchronization")
            .end();

        // Starts the next waiting run on a seda consumer, so the finish route that queued it does
        // not wait for it. The body and synchronizationId set at the end of the finish route carry
        // into the agent route, and the error message of the previous run has already been
        // removed.
        from("seda:cttStartWaitingSynchronization")
            .routeId("cttStartWaitingSynchronizationRoute")
            .to(AGENT_SYNCHRONIZATION_ROUTE);
    }
}
