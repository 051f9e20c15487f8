/*
 * Sets doUseOAuthForTesting on the CPI agents of each organization to true only for Integration
 * Suite agents on Cloud Foundry, and to false for all others. processForOrganization loads the
 * agents and asks shouldUseOAuthForTesting for the target value. It re-serializes and updates only
 * those agents whose stored value differs.
 */
package com.garravan.irt.dao.migration.v2603;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Updates the doUseOAuthForTesting property of CPI agents: it is enabled only
 * for Integration Suite agents on Cloud Foundry and disabled otherwise.
 */
@Slf4j
@Service
public class UpdateDoUseOAuthForTesting extends DataMigration {

    private static final String PROPERTY_NAME = "doUseOAuthForTestingIsUpdated";

    private final AgentDao agentDao;

    public UpdateDoUseOAuthForTesting(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        AgentDao agentDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.agentDao = agentDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));

        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        int updatedCounter = 0;

        for (Agent agent : agents) {
            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
            boolean shouldUseOAuth = shouldUseOAuthForTesting(agent, additionalData);

            // Writing only on a mismatch keeps unchanged agents out of both the update and the
            // count, so a second run over the same data reports 0.
            if (additionalData.isDoUseOAuthForTesting() != shouldUseOAuth) {
                agent.getDeserializedAdditionalData().setDoUseOAuthForTesting(shouldUseOAuth);
                agent.serializeAdditionalData();
                agentDao.update(agent, batchMode);
                updatedCounter++;
            }
        }

        log.info("doUseOAuthForTesting was updated for {} agents", updatedCounter);
    }

    /**
     * Example: an Integration Suite CPI agent whose cloud platform type is not CLOUD_FOUNDRY gets
     * false. So does a Cloud Foundry CPI agent whose isIntegrationSuite is false.
     */
    private boolean shouldUseOAuthForTesting(Agent agent, Agent.AdditionalData additionalData) {
        boolean isIntegrationSuite = additionalData.isIntegrationSuite();
        // Calling equals on the constant means a null cloud platform type yields false instead of
        // throwing.
        boolean isCloudFoundry = Agent.CloudPlatformType.CLOUD_FOUNDRY.equals(additionalData.getCloudPlatformType());
        // Repeats the CPI filter from the search, so an agent with any other platform still gets
        // false.
        boolean isCpiPlatform = Platform.CPI.equals(agent.getPlatform());

        return isIntegrationSuite && isCloudFoundry && isCpiPlatform;
    }
}
