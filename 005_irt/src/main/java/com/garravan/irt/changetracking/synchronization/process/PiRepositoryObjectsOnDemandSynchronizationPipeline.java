/*
 * Defines a Camel route that synchronizes tracked objects for a list of object types in three
 * passes. First, each type in the body has its non-SAP objects prepared and each object's version
 * synchronized, with the inner split skipped when nothing was prepared; next, if the
 * synchronizeUsedSapRepositoryObjects header is true, SAP repository objects are fetched in
 * batches and synchronized one by one until none are left; last, each type has its processed
 * objects aggregated, then its result items finished, then merged into the synchronized result.
 * Failures are caught per type or per object and handed to failure services, so the other types
 * and objects still run.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.model.enumeration.RegistryType.REPOSITORY;
import static org.apache.camel.LoggingLevel.INFO;
import static org.apache.camel.LoggingLevel.WARN;

/**
 * Spring registers the class as a component so the route definition is available to Camel; with no
 * final fields the Lombok constructor takes no arguments.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PiRepositoryObjectsOnDemandSynchronizationPipeline extends RouteBuilder {

    /**
     * Every split uses synchronous(true), so the route moves on only after that split finishes on
     * its pool: splits over object types use cttSyncObjectTypesPool and splits over objects use
     * cttSyncObjectsPool. A split returns its original body, which is why the object type list is
     * still the body for the last pass when SAP synchronization is skipped. The caller must set
     * the agent header and both forcibly-process headers, which every context creation reads. On
     * failure the first pass sets skipCleanupOfObjectsCache to true and the last pass sets it to
     * false before both call processFailedSynchronizationByObjectType.
     */
    @Override
    public void configure() throws Exception {
        // In the SAP pass the object type list is saved in the objectTypes header, the registry is
        // fixed to REPOSITORY, and the software component mapping and child-to-parent lookup are
        // stored as headers before the first batch is fetched. The loop repeats while
        // getSapObjectsForSynchronization returns a non-empty collection and calls it again after
        // each batch, so it ends only when that service returns an empty one. Each SAP object sets
        // objectType and registry from itself and gets a fresh context before
        // prepareSapObjectForSync and syncObjectVersion run. The body is then reset from
        // objectTypes, since the loop leaves the last, empty batch as body.
        from("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
            .routeId("proCttSapAndLinkedObjectsSynchronizationRoute")
            .split(body())
                .synchronous(true)
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                    .setHeader("objectType", body())
                    .setHeader("registry", method(TrackedObjectType.class, "getRegistryTypeByObjectType"))
                    .log(INFO, log, "Starting synchronization of ${header.objectType} non sap objects. Registry: ${header.registry.title}.")
                    .setHeader("objectTypeSynchronizationContext", method(ObjectTypeSynchronizationContext.class, "createForType(${header.objectType},${header.agent},${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects},${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})"))
                    .bean("piTrackedObjectsSynchronizationService", "prepareNonSapObjectsForSync")
                    .choice()
                        .when(simple("${body.size} > 0"))
                             .log(INFO, log, "${body.size} ${header.objectType} non sap objects were prepared for synchronization.")
                             .split(body())
                                 .synchronous(true)
                                 .executorService("cttSyncObjectsPool")
                                 .bean("trackedObjectVersionSynchronizationService", "syncObjectVersion")
                             .end()
                        .endChoice()
                    .end()
                .endDoTry()
                .doCatch(Throwable.class)
                    .log(WARN, log, "Synchronization of ${header.objectType} non sap objects failed.")
                    .setHeader("skipCleanupOfObjectsCache", constant(true))
                    .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
            .end()
            .choice()
                .when(simple("${header.synchronizeUsedSapRepositoryObjects}"))
                    .setHeader("objectTypes", body())
                    .setHeader("registry", constant(REPOSITORY))
                    .log(INFO, log, "Starting synchronization sap objects. Registry: ${header.registry.title}.")
                    .setHeader("swcIdsMapping", method("piTrackedObjectsSynchronizationService", "querySoftwareVersionComponentsMap"))
                    .setHeader("childIdAndSwcIdToParentObject", method("piTrackedObjectsSynchronizationService", "buildChildIdAndSwcIdToParentObject"))
                    .bean("piTrackedObjectsSynchronizationService", "getSapObjectsForSynchronization")
                    .loopDoWhile(simple("${body.size} > 0"))
                        .log(INFO, log, "${body.size} sap objects were found for synchronization.")
                        .split(body())
                            .synchronous(true)
                            .executorService("cttSyncObjectsPool")
                            .doTry()
                                .setHeader("proObject", body())
                                .setHeader("objectType", simple("${body.objectType}"))
                                .setHeader("registry", simple("${body.registryType}"))
                                .setHeader("objectTypeSynchronizationContext", method(ObjectTypeSynchronizationContext.class, "createForType(${header.objectType},${header.agent},${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects},${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})"))
                                .log(INFO, log, "Starting synchronization of ${header.objectType} sap object. Registry: ${header.registry.title}.")
                                .bean("piTrackedObjectsSynchronizationService", "prepareSapObjectForSync")
                                .bean("trackedObjectVersionSynchronizationService", "syncObjectVersion")
                            .endDoTry()
                            .doCatch(Throwable.class)
                                .log(WARN, log, "Synchronization of ${header.objectType} sap object failed.")
                                .bean("piTrackedObjectsSynchronizationService", "processFailedSynchronizationSapObject")
                            .end()
                        .end()
                        .bean("piTrackedObjectsSynchronizationService", "getSapObjectsForSynchronization")
                    .end()
                    .setBody(simple("${header.objectTypes}"))
            .endChoice()
            .end()
            .split(body())
                .synchronous(true)
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                    .setHeader("objectType", body())
                    .setHeader("registry", method(TrackedObjectType.class, "getRegistryTypeByObjectType"))
                    .bean("trackedObjectsSynchronizationService", "aggregateProcessedObjects")
                    .bean("trackedObjectsSynchronizationService", "finishSynchronizationResultItems")
                    .bean("trackedObjectsSynchronizationService", "mergeSynchronizationResultItemToSynchronizationResultSynchronized")
                    .log(INFO, log, "Synchronization of ${header.objectType} objects is finished.")
                .endDoTry()
                .doCatch(Throwable.class)
                    .log(WARN, log, "Synchronization of ${header.objectType} objects failed.")
                    .setHeader("skipCleanupOfObjectsCache", constant(false))
                    .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
            .end();
    }
}
