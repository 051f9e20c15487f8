/*
 * Reports every latest, non-deleted stored object of the PI trading partner management registry
 * for one agent and type. Each object comes back as a pair whose old and new versions are the same
 * instance, and no remote call is made.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Objects of the PI trading partner management registry. PI/PO exposes them only through its
 * B2B add-on, which agents don't read, so the stored objects of such a type are kept as they are and
 * reported unchanged.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiTpmObjectService {

    private final TrackedObjectDao trackedObjectDao;

    public List<ObjectVersionsPair> prepareTpmObjectsForSync(Agent agent, TrackedObjectType objectType) {
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(List.of(objectType));
        // Only the latest version of each object that is not marked deleted is loaded, so deleted
        // objects are never reported again.
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(searchCriteria, true)) {
            // The search does not filter by registry, so stored objects of this type from other
            // registries are skipped here.
            if (RegistryType.PI_TPM.equals(trackedObject.getRegistryType())) {
                preparedObjects.add(new ObjectVersionsPair(trackedObject, trackedObject));
            }
        }
        // Logs the system id, not the agent id used in the search.
        log.debug("{} PI TPM objects of type {} are kept for agent {}", preparedObjects.size(), objectType, agent.getSystemId());
        return preparedObjects;
    }
}
