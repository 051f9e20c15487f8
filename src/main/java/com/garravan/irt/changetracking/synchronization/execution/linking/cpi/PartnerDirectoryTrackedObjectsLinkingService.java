/*
 * Links iFlows to the Partner Directory objects they name. The iFlows are supplied by the caller
 * rather than read from the synchronization result, and the result argument goes unused. Only
 * iFlows with at least one reference of a Partner Directory type are passed on to
 * LinkByNameSupport, and the links it stores are added to the caller's set.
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
 * Links iFlows to the Partner Directory objects they name, once per iFlow and object.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    public void buildLinksBetweenPartnerDirectoryTrackedObjects(CttSynchronizationResult synchronizationResult,
                                                                List<TrackedObject> iflowTrackedObjects,
                                                                Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                                Agent agent) {
        Set<TrackedObjectType> pdTypes = EnumSet.of(TrackedObjectType.PD_PARTNER, TrackedObjectType.STRING_PARAMETER,
            TrackedObjectType.BINARY_PARAMETER, TrackedObjectType.ALTERNATIVE_PARTNER);
        // The four Partner Directory types are both the filter for iFlows and the target types of
        // the lookup.
        linkIFlows(iflowTrackedObjects, processedIFlowToAdditionalObjectLinks, agent, pdTypes);
    }

    private void linkIFlows(List<TrackedObject> iflowTrackedObjects, Set<TrackedObjectToTrackedObjectLink> processedLinks, Agent agent, Set<TrackedObjectType> targetTypes) {
        List<TrackedObject> iFlowsWithReferences = new ArrayList<>();
        for (TrackedObject iFlow : iflowTrackedObjects) {
            // The filter keeps iFlows with at least one reference of a target type; when none
            // remain, linkByNames returns before running its target query.
            if (iFlow.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream().anyMatch(link -> targetTypes.contains(link.getObjectType()))) {
                iFlowsWithReferences.add(iFlow);
            }
        }
        // Every stored link is added to the caller's set, which is also fed by the other iFlow
        // linkers.
        for (TrackedObjectToTrackedObjectLink link : LinkByNameSupport.linkByNames(trackedObjectDao, agent, iFlowsWithReferences, targetTypes)) {
            processedLinks.add(link);
        }
    }
}
