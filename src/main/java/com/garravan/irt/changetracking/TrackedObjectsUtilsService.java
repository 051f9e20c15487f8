/*
 * Collects the technical names of a CPI integration object's iFlows and fetches their tracked
 * objects in a single DAO search. The names are the object's own technical name, the sender iFlow
 * and the chained iFlows, all read from its deserialized additional data. The search is scoped to
 * the object's organization and agent and limited to the latest, not deleted CPI_IFLOW objects.
 * The result is a map from tracked object name to object, and batchMode is passed through to the
 * DAO unchanged.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Helpers around the tracked objects that stand behind integration objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsUtilsService {

    /**
     * Used only for the one search per call; the service keeps no other state between calls.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * The latest not deleted tracked iFlows of a CPI integration object (its own iFlow, or the
     * sender and chained iFlows of a chain), keyed by technical name. iFlows that are not tracked
     * are missing from the map.
     */
    public Map<String, TrackedObject> getIflowTrackedObjectsMap(IntegrationObject integrationObject, boolean batchMode) {
        log.debug("#getIflowTrackedObjectsMap: integrationObject={}", integrationObject);
        CpiIntegrationObjectData objectData = integrationObject.getCpiIntegrationObjectData();
        // An insertion-ordered set, so a name that is both the own iFlow and a sender or chained
        // iFlow is queried once and the query list keeps discovery order.
        Set<String> iFlowNames = new LinkedHashSet<>();
        // Only a blank own technical name is skipped here; the sender and chained names are added
        // as they come.
        if (StringUtils.isNotBlank(objectData.getTechnicalName())) {
            iFlowNames.add(objectData.getTechnicalName());
        }
        CpiIntegrationObjectData.AdditionalData additionalData = objectData.getDeserializedAdditionalData();
        if (additionalData.getSenderIFlow() != null) {
            iFlowNames.add(additionalData.getSenderIFlow().getTechnicalName());
        }
        for (CpiObjectShortInfo chainedIFlow : additionalData.getChainedIFlows()) {
            iFlowNames.add(chainedIFlow.getTechnicalName());
        }
        Map<String, TrackedObject> iFlowTrackedObjects = new HashMap<>();
        // With no names there is no query; a new empty, mutable HashMap is returned, so callers
        // never get null.
        if (iFlowNames.isEmpty()) {
            return iFlowTrackedObjects;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
        searchCriteria.setAgentId(integrationObject.getAgentId());
        searchCriteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        searchCriteria.setObjectNames(new ArrayList<>(iFlowNames));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        // Each result is keyed by its name; if the search returned two objects with the same name,
        // the later one in result order replaces the earlier.
        trackedObjectDao.searchByCriteria(searchCriteria, batchMode).forEach(iFlow -> iFlowTrackedObjects.put(iFlow.getName(), iFlow));
        return iFlowTrackedObjects;
    }
}
