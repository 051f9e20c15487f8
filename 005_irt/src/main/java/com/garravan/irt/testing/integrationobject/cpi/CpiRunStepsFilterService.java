package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.IntegrationObject.RecordingConfiguration;
import com.garravan.irt.common.model.IntegrationObject.TestConfiguration;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Provides some methods related with use of RunStep filters on the UI
 *
 */
@Slf4j
@Service
@AllArgsConstructor
public class CpiRunStepsFilterService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Identifies model RunStep IDs configured in the TestDataExtractionRules/AssertionRules
     * that were not found through analysis of iFlow(s) and sets a warning about them
     * on the test and recording configurations.
     *
     * Considers it is used for the following Object Types:
     * 1) IFlow - get RunStep IDs from the TrackedObject.AdditionalData
     * 2) IFlowChain - get RunStep IDs from the TrackedObject-es of all chained iFLows
     *
     * @param integrationObject - integration object to check
     */
    public void checkIFlowRunStepIds(IntegrationObject integrationObject) {
        // The map is empty for object types other than IFLOW and CHAIN, and for a chain whose
        // iflows have no tracked objects. In that case no warning is computed at all.
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = buildIflowTechnicalNameToModelStepIdsMap(integrationObject);

        // With nothing to compare against, the warnings already on both configurations are left as
        // they are rather than cleared.
        if (!iflowTechnicalNameToModelStepIds.isEmpty()) {
            TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
            // Each configuration gets its own warning from the same map, which replaces whatever
            // warning it held before.
            testConfiguration.setWarning(CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, testConfiguration));

            RecordingConfiguration recordingConfiguration = integrationObject.getRecordingConfiguration();
            recordingConfiguration.setWarning(CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, recordingConfiguration));
        }
    }

    /**
     * Identifies model RunStep IDs configured in the TestDataExtractionRules/AssertionRules
     * that were not found through analysis of iFlow(s) and returns a warning about them.
     *
     * Considers it is used for the following Object Types:
     * 1) IFlow - get RunStep IDs from the TrackedObject.AdditionalData
     * 2) IFlowChain - get RunStep IDs from the TrackedObject-es of all chained iFLows
     *
     * @param integrationObject - integration object to check
     * @param usedRecordingConfiguration - RecordingConfiguration that is checked
     * @return warning, or null if no model RunStep IDs were found
     * */
    public String getWarningAboutNotFoundRunStepIdsForRecordingConfig(IntegrationObject integrationObject,
                                                                      RecordingConfiguration usedRecordingConfiguration) {
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = buildIflowTechnicalNameToModelStepIdsMap(integrationObject);

        if (iflowTechnicalNameToModelStepIds.isEmpty()) {
            return null;
        }

        return CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, usedRecordingConfiguration);
    }

    /**
     * Identifies model RunStep IDs configured in the TestDataExtractionRules/AssertionRules
     * that were not found through analysis of iFlow(s) and returns a warning about them.
     *
     * Considers it is used for the following Object Types:
     * 1) IFlow - get RunStep IDs from the TrackedObject.AdditionalData
     * 2) IFlowChain - get RunStep IDs from the TrackedObject-es of all chained iFLows
     *
     * @param integrationObject - integration object to check
     * @param usedTestConfiguration - TestConfiguration that is checked
     * @return warning, or null if no model RunStep IDs were found
     * */
    public String getWarningAboutNotFoundRunStepIdsForTestConfig(IntegrationObject integrationObject, TestConfiguration usedTestConfiguration) {
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = buildIflowTechnicalNameToModelStepIdsMap(integrationObject);

        if (iflowTechnicalNameToModelStepIds.isEmpty()) {
            return null;
        }

        return CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, usedTestConfiguration);
    }

    /**
     * Maps an iflow technical name (the tracked object name) to the model step IDs found for it.
     * An IFLOW gives one entry and a CHAIN gives one entry per tracked object found. Any other
     * type gives an empty map.
     */
    private Map<String, Set<String>> buildIflowTechnicalNameToModelStepIdsMap(IntegrationObject integrationObject) {
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = new HashMap<>();

        if (IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            String trackedObjectId = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
            TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId);
            Set<String> modelStepIds = trackedObject.getDeserializedAdditionalData().getModelStepIds();

            iflowTechnicalNameToModelStepIds.put(trackedObject.getName(), modelStepIds);
        } else if (IntegrationObjectType.CHAIN.equals(integrationObject.getObjectType())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            // Only the technical names listed on the chain are searched. A name with no matching
            // tracked object simply has no entry, so its steps are not checked.
            trackedObjectSearchCriteria.setObjectNames(integrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames());
            trackedObjectSearchCriteria.useAliveActualVersion();

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

            for (TrackedObject trackedObject : trackedObjects) {
                // If two tracked objects share a name, the one later in the result replaces the
                // earlier entry.
                iflowTechnicalNameToModelStepIds.put(trackedObject.getName(), trackedObject.getDeserializedAdditionalData().getModelStepIds());
            }
        }

        return iflowTechnicalNameToModelStepIds;
    }
}
