/*
 * Gathers the objects of the listed types that the synchronization result marks as changed for the
 * agent. LinkByNameSupport turns the names each of them stores into links to existing tracked
 * objects, and those links are added to the caller's link set. For each changed object it then
 * compares the links made with the names of the listed types that the object holds, and appends a
 * warning for any shortfall. Both output collections belong to the caller and are only appended
 * to.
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
 * Links the Cloud Integration artifacts created or updated by a synchronization to the artifacts they name (shared resources, called iFlows); names that point nowhere are reported as warnings.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    public void buildLinksBetweenTrackedObjects(CttSynchronizationResult synchronizationResult,
                                                Agent agent,
                                                List<String> linkingObjectsWarnings,
                                                Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks) {
        // One type set limits both the changed objects that are processed and the named targets
        // that are counted, so a name of another type is neither linked nor reported.
        Set<TrackedObjectType> cpiTypes = EnumSet.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW, TrackedObjectType.CPI_MESSAGE_MAPPING,
            TrackedObjectType.VALUE_MAPPING, TrackedObjectType.SCRIPT_COLLECTION, TrackedObjectType.CPI_FUNCTION_LIBRARIES, TrackedObjectType.CPI_IMPORTED_ARCHIVES);
        List<TrackedObject> changedObjects = LinkByNameSupport.getChangedObjects(trackedObjectDao, synchronizationResult, agent, cpiTypes);
        List<TrackedObjectToTrackedObjectLink> links = LinkByNameSupport.linkByNames(trackedObjectDao, agent, changedObjects, cpiTypes);
        processedIFlowToAdditionalObjectLinks.addAll(links);
        for (TrackedObject changedObject : changedObjects) {
            // The links are counted per parent object. For example, 3 names of listed types and 2
            // links give "1 of 3 objects referenced by <type title> <name> were not found". When
            // linked is not below named, no warning is added.
            long linked = links.stream().filter(link -> link.getParentObjectId().equals(changedObject.getId())).count();
            long named = changedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream().filter(link -> cpiTypes.contains(link.getObjectType())).count();
            if (linked < named) {
                linkingObjectsWarnings.add(String.format("%d of %d objects referenced by %s %s were not found",
                    named - linked, named, changedObject.getObjectType().getTitle(), changedObject.getName()));
            }
        }
    }
}
