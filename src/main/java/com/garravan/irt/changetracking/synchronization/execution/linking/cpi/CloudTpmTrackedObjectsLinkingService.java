/*
 * Links the Cloud TPM objects changed in the synchronization to the TPM objects and iFlows they
 * name. The parent types come from TrackedObjectType, and the target types are those plus
 * CPI_IFLOW.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.irt.changetracking.synchronization.execution.linking.LinkByNameSupport;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Links the Cloud TPM objects created or updated by a synchronization (agreements, guidelines, ...) to the TPM objects they name.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    public void buildLinksBetweenTpmTrackedObjects(CttSynchronizationResult synchronizationResult, Agent agent) {
        // Parents are only the TPM types, so iFlows are never parents here and only act as
        // targets.
        Set<TrackedObjectType> tpmTypes = TrackedObjectType.getCloudTpmObjectTypes();
        List<TrackedObject> changedObjects = LinkByNameSupport.getChangedObjects(trackedObjectDao, synchronizationResult, agent, tpmTypes);
        // EnumSet.copyOf gives a mutable copy, so adding CPI_IFLOW leaves the set returned by
        // getCloudTpmObjectTypes unchanged.
        Set<TrackedObjectType> targetTypes = EnumSet.copyOf(tpmTypes);
        targetTypes.add(TrackedObjectType.CPI_IFLOW);
        LinkByNameSupport.linkByNames(trackedObjectDao, agent, changedObjects, targetTypes);
    }
}
