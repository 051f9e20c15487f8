/*
 * Links API policies and API proxies changed in the synchronization to the key value maps they
 * name. Both kinds of map are looked up in one pass through LinkByNameSupport.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.apimgmt;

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
 * Links API policies to the key value maps they name.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    public void buildLinksBetweenApiPoliciesAndKeyValueMaps(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        // API proxies are parents too, so a proxy whose additional data names a map gets a link
        // just like a policy.
        List<TrackedObject> changedPolicies = LinkByNameSupport.getChangedObjects(trackedObjectDao, synchronizationResult, agent,
            EnumSet.of(TrackedObjectType.API_POLICY, TrackedObjectType.API_PROXY));
        // Plain and encrypted key value maps share one target index, so a reference resolves to
        // whichever kind carries that type and name.
        LinkByNameSupport.linkByNames(trackedObjectDao, agent, changedPolicies,
            EnumSet.of(TrackedObjectType.KEY_VALUE_MAP, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP));
    }
}
