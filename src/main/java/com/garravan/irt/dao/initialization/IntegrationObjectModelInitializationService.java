/*
 * Fills in the sender scenario of an integration object by looking it up through
 * IntegrationObjectDao in the object's own organization. The method changes the object passed in
 * and returns nothing. It does nothing unless the test configuration asks for a sender scenario
 * and names one.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectModelInitializationService {

    private final IntegrationObjectDao integrationObjectDao;

    /**
     * When the test configuration of the object says to run on a sender scenario, loads that
     * scenario (with its object data and configurations) into senderScenario. A sender scenario
     * that no longer exists is logged and left unset.
     */
    public void initSenderScenarioIfNeeds(IntegrationObject integrationObject) {
        IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
        // All three checks must pass before any query runs. StringUtils.isBlank treats null, empty
        // and whitespace-only ids alike, so a configuration that asks for a sender scenario but
        // names none is skipped silently.
        if (testConfiguration == null
            || !testConfiguration.isRunOnSenderScenario()
            || StringUtils.isBlank(testConfiguration.getSenderScenarioId())) {
            return;
        }
        // The search is limited to the object's own organization and to the single sender scenario
        // id. It also asks for object data, test configuration and recording configuration to be
        // loaded with the result.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = IntegrationObjectSearchCriteria.builder(integrationObject.getOrganizationId())
            .integrationObjectIds(Collections.singletonList(testConfiguration.getSenderScenarioId()))
            .initObjectData(true)
            .initTestConfiguration(true)
            .initRecordingConfiguration(true)
            .build();
        // Passes false as batchMode whatever context the caller is in.
        List<IntegrationObject> senderScenarios = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, false);
        // This covers both a null and an empty result. The object keeps whatever senderScenario it
        // already had, and only a warning is logged.
        if (CollectionUtils.isEmpty(senderScenarios)) {
            log.warn("Sender scenario {} of integration object {} wasn't found", testConfiguration.getSenderScenarioId(), integrationObject.getId());
            return;
        }
        // Only the first element of the result list is used.
        integrationObject.setSenderScenario(senderScenarios.get(0));
    }
}
