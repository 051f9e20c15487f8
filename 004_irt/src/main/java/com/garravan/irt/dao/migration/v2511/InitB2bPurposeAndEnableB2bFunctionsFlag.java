/*
 * Rewrites the stored additional data of CPI agents that have enableB2b set, upper-casing the raw
 * b2bPurpose text and then switching on enableB2bFunctions when the purpose is DEV.
 * processForOrganization is the per-organization hook overridden from DataMigration, and
 * getPropertyName hands the base class its property name. Each matching agent is re-serialized and
 * written back through AgentDao.update with the caller's batchMode.
 */
package com.garravan.irt.dao.migration.v2511;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Upper-cases the stored b2bPurpose of CPI agents with B2B enabled
 * and enables B2B functions for agents whose purpose is DEV.
 */
@Slf4j
@Service
public class InitB2bPurposeAndEnableB2bFunctionsFlag extends DataMigration {

    private static final String PROPERTY_NAME = "b2bPurposeAndEnableB2bFunctionsFlagAreInitialized";

    private final AgentDao agentDao;

    public InitB2bPurposeAndEnableB2bFunctionsFlag(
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

        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
        int counter = 0;
        for (Agent agent : agents) {
            String additionalData = agent.getAdditionalData();
            // The raw string is parsed with org.json only to read the flag, and malformed JSON
            // throws JSONException out of this method. Agents without the key count as disabled
            // because optBoolean defaults to false.
            JSONObject additionalDataJsonObject = new JSONObject(additionalData);
            boolean enableB2b = additionalDataJsonObject.optBoolean("enableB2b", false);
            if (enableB2b) {
                // upper-case the raw b2bPurpose value so it matches the enum constant names
                Pattern pattern = Pattern.compile("\"b2bPurpose\":\"(.*?)\"");
                // The non-greedy group stops at the first closing quote, and the pattern needs no
                // whitespace around the colon. So "b2bPurpose":"dev" becomes "b2bPurpose":"DEV",
                // while a spaced form such as "b2bPurpose" : "dev" is left unchanged.
                additionalData = pattern.matcher(additionalData)
                    .replaceAll(mr -> "\"b2bPurpose\":\"" + mr.group(1).toUpperCase() + "\"");
                agent.setAdditionalData(additionalData);
                // This check comes after setAdditionalData so that it runs against the upper-cased
                // text rather than the value originally stored.
                if (agent.getDeserializedAdditionalData().getB2bPurpose() == Agent.B2BPurpose.DEV) {
                    agent.getDeserializedAdditionalData().setEnableB2bFunctions(true);
                }
                agent.serializeAdditionalData();
                agentDao.update(agent, batchMode);
                // Counts every agent with enableB2b, whether or not its text or flag actually
                // changed.
                counter++;
            }
        }
        log.info("'b2bPurpose' and 'enableB2bFunctions' properties are initialized for {} agents", counter);
    }
}
