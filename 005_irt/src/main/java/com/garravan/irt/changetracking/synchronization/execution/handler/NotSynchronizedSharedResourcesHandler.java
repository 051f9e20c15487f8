/*
 * Finds the shared resources of a CPI agent that still need synchronizing and hands each one to
 * CpiObjectService for synchronization. Apache Camel supplies the synchronization id, agent and
 * license from message headers. Agents on any other platform, and agents with nothing to
 * synchronize, end the call early. A failure on one resource becomes a warning on the
 * synchronization result instead of stopping the remaining resources.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class NotSynchronizedSharedResourcesHandler {

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final CpiObjectService cpiObjectService;


    /**
     * Runs in one Spring transaction, so the lookup and each resource's synchronization share it
     * unless the called services open their own.
     */
    @Transactional
    public void checkNotSynchronizedSharedResources(@Header("synchronizationId") String synchronizationId,
                                                    @Header("agent") Agent agent,
                                                    @Header("productLicense") ProductLicense productLicense) {
        log.debug("#checkNotSynchronizedSharedResources(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        // The batch session is started before the platform check, so it is set up even for agents
        // that are then skipped.
        trackedObjectDao.initBatchSession();
        if (!Platform.CPI.equals(agent.getPlatform())) {
            log.debug("checkNotSynchronizedSharedResources is relevant only for CPI objects");
            return;
        }

        // The query is scoped by agent id and organization id and limited to the CPI shared
        // resource types.
        Set<TrackedObject> notSynchronizedSharedResources = trackedObjectDao.selectSharedResourceForSynchronization(
            agent.getId(),
            TrackedObjectType.getCpiSharedResourceTypes(),
            agent.getOrganizationId()
        );
        if (CollectionUtils.isEmpty(notSynchronizedSharedResources)) {
            log.debug("Not synchronized shared resources were not found for agent {}", agent.getSystemId());
            return;
        }
        for (TrackedObject sharedResource : notSynchronizedSharedResources) {
            // The try is per resource, so an exception here does not abort the loop or leave this
            // method.
            try {
                cpiObjectService.synchronizeSharedResource(sharedResource, productLicense, true);
            } catch (Exception ex) {
                String errorMessage = String.format("Error occurred while processing not synchronized shared resource %s (agent: %s): %s",
                    sharedResource, agent.getSystemId(), ExceptionUtils.getRootCause(ex)
                );
                log.warn(errorMessage);
                // The warning is filed under synchronizationId, and the message carries the root
                // cause.
                trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            }
        }
    }

}
