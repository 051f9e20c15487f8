/*
 * Links iFlows to the credentials and secure parameters they name. The iFlows are passed in by the
 * caller and the synchronization result goes unused. iFlows without a reference of a security type
 * are filtered out before LinkByNameSupport runs, and the links it stores are added to the
 * caller's set.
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
 * Links iFlows to the security content objects (credentials, secure parameters) they name.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    public void buildLinksSecurityContentObjectsAndIFlowTrackedObjects(CttSynchronizationResult synchronizationResult,
                                                                      List<TrackedObject> iflowTrackedObjects,
                                                                      Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                                      Agent agent) {
        // These three types both select the iFlows and form the target index, so references of
        // other types in the same iFlow are ignored here.
        Set<TrackedObjectType> securityTypes = EnumSet.of(TrackedObjectType.USER_CREDENTIALS, TrackedObjectType.OAUTH2_CLIENT_CREDENTIALS,
            TrackedObjectType.SECURE_PARAMETER);
        List<TrackedObject> iFlowsWithReferences = new ArrayList<>();
        for (TrackedObject iFlow : iflowTrackedObjects) {
            // Keeping only iFlows that name a security object lets linkByNames skip its target
            // query when no iFlow does.
            if (iFlow.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream().anyMatch(link -> securityTypes.contains(link.getObjectType()))) {
                iFlowsWithReferences.add(iFlow);
            }
        }
        // The caller's set collects these links together with those of the other iFlow linkers.
        processedIFlowToAdditionalObjectLinks.addAll(LinkByNameSupport.linkByNames(trackedObjectDao, agent, iFlowsWithReferences, securityTypes));
    }
}
