/*
 * Turns a fresh partner directory read into old/new version pairs for change tracking. The public
 * method fetches the agent's partners through the retriever and optionally narrows them by pid. It
 * then hands them to a loop that wraps each partner as a new tracked object and pairs it with the
 * last registered version of the same name. The last-registered map is shared state: matched
 * entries are removed from it during the loop, and whatever remains is passed to the factory that
 * adds pairs for objects no longer found. The caller's map is therefore modified by the call.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version;

import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.retriever.PartnerDirectoryRetriever;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerVersionsPairCreator implements VersionsPairCreator {

    private final PartnerDirectoryRetriever partnerDirectoryRetriever;

    @Override
    public List<ObjectVersionsPair> createObjectVersionsPairs(VersionsPairCreationRequest versionsPairCreationRequest) {
        log.debug("#createObjectVersionsPairs: versioningContext={}", versionsPairCreationRequest);
        Set<String> objectNamesToSynchronize = versionsPairCreationRequest.getObjectNamesToSynchronize();
        // A null or empty name set means no filtering, so every retrieved partner is kept;
        // otherwise only partners whose pid is in the set go on.
        boolean noFilter = CollectionUtils.isEmpty(objectNamesToSynchronize);
        List<Partner> partners =
            partnerDirectoryRetriever.retrievePartners(versionsPairCreationRequest.getAgent()).stream().
                filter(partner -> noFilter || objectNamesToSynchronize.contains(partner.getPid())).
                collect(Collectors.toList());
        return createObjectVersionsPairs(partners, versionsPairCreationRequest.getLastRegisteredVersionsMap(), versionsPairCreationRequest.getAgent());
    }

    /**
     * Builds one pair per partner in retrieval order, then appends pairs for leftover map entries;
     * for example, with registered A and B and partners A and C, A is paired with its old version,
     * C becomes a created pair and B stays in the map for the factory.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(
        List<Partner> partners,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Agent agent
    ) {
        List<ObjectVersionsPair> preparedObjectVersionsPairs = new ArrayList<>();
        for (Partner partner : partners) {
            TrackedObject newTrackedObjectVersion = PartnerDirectoryTrackedObjectsFactory.createPartnerTrackedObject(partner, agent);

            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);
            preparedObjectVersionsPairs.add(objectVersionsPair);
        }
        // entries still left in the map were not found among the retrieved partners
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjectVersionsPairs, lastRegisteredVersionsMap);
        return preparedObjectVersionsPairs;
    }

    private ObjectVersionsPair buildObjectVersionsPair(Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);

        // Lookup is by the new tracked object's name, and remove consumes the entry so it is not
        // reported again by the not-found step.
        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());

            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);

            // A matched old version that is marked deleted is typed as updated; a matched old
            // version that is not deleted gets no type here, so the pair keeps whatever type it
            // was constructed with.
            if (lastRegisteredVersion.isDeleted()) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            // No registered version exists under this name, so the pair holds a new object and no
            // old one.
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }
}
