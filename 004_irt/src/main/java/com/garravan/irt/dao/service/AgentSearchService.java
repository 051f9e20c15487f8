/*
 * Read-side lookups of agents for one organization. They cover single agents by id or system id,
 * filtered agent lists and agents annotated with counts of related consumers and integration
 * objects. Most queries go through AgentDao with a batchMode flag, while the stubbed-password
 * lookups and the counting method call AgentMapper, ConsumerMapper and IntegrationObjectMapper
 * directly. Several list methods replace passwords with a stub before returning. searchByCriteria
 * and getWithNumberOfRelatedObjects sort their results by system id.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@AllArgsConstructor
@Service
public class AgentSearchService {

    private final AgentDao agentDao;
    private final AgentMapper agentMapper;
    private final ConsumerMapper consumerMapper;
    private final IntegrationObjectMapper integrationObjectMapper;

    /**
     * Parameters are bound from the Camel message headers agentId, organizationId and batchMode.
     * batchMode is a boxed Boolean, so a missing header arrives as null and is replaced with
     * false. Unlike getAgentByIdAndOrganizationId, a missing agent is returned as whatever the DAO
     * yields rather than raising an exception.
     */
    public Agent getById(@Header("agentId") String id, @Header("organizationId") String organizationId, @Header("batchMode") Boolean batchMode) {
        log.debug("#getById(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        if (batchMode == null) {
            log.warn("batchMode is null so false will be used instead");
            batchMode = false;
        }
        return agentDao.getByIdAndOrganizationId(id, organizationId, batchMode);
    }

    /**
     * Convenience overload that always uses non-batch mode.
     */
    public Agent getAgentByIdAndOrganizationId(String agentId, String organizationId) {
        return getAgentByIdAndOrganizationId(agentId, organizationId, false);
    }


    /**
     * Turns a missing agent into an IllegalArgumentException; for id "a1" the message reads "Can't
     * find Agent by id a1".
     */
    public Agent getAgentByIdAndOrganizationId(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getAgentByIdAndOrganizationId(String agentId, String organizationId, boolean batchMode): {}, {}, {}", agentId, organizationId, batchMode);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new IllegalArgumentException(String.format("Can't find Agent by id %s", agentId));
        }
        return agent;
    }

    /**
     * Reads through AgentMapper directly, so no batchMode choice applies here, and the password is
     * replaced with a stub before the agent is returned.
     */
    public Agent getByIdWithStubbedPassword(String id, String organizationId) {
        log.debug("#getByIdWithStubbedPassword(String id, String organizationId: {}, {}", id, organizationId);
        Agent agent = agentMapper.getByIdAndOrganizationId(id, organizationId);
        Agent.replacePasswordByStub(agent);
        return agent;
    }

    public Agent getBySystemIdWithStubbedPassword(String systemId, String organizationId) {
        log.debug("#getBySystemIdWithStubbedPassword(String systemId, String organizationId): {}, {}", systemId, organizationId);
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(systemId, organizationId);
        Agent.replacePasswordByStub(agent);
        return agent;
    }

    /**
     * System ids come out in the same order as the agents returned by getLicensedSystems.
     */
    public List<String> getPersistedLicensedSystemIds(String organizationId, boolean excludeProductionSystems, boolean batchMode) {
        List<Agent> licensedSystems = getLicensedSystems(organizationId, excludeProductionSystems, batchMode);
        return Utils.getValuesList(licensedSystems, Agent::getSystemId);
    }

    /**
     * Searches by organization only. CollectionUtils.filter removes elements in place wherever the
     * predicate is false, so the DAO's list must support removal. With excludeProductionSystems
     * false, every agent is kept. With it true, agents whose additional data flags them as
     * production systems are dropped.
     */
    public List<Agent> getLicensedSystems(String organizationId, boolean excludeProductionSystems, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        CollectionUtils.filter(agents, agent -> {
            if (!excludeProductionSystems) {
                return true;
            } else {
                return !agent.getDeserializedAdditionalData().isProductionSystem();
            }
        });
        // Passwords are stubbed on every remaining agent before the list leaves this service.
        Agent.replacePasswordByStub(agents);
        return agents;
    }

    /**
     * Goes through searchByCriteria rather than the DAO directly, so the decentral adapter engine
     * and secured-agent filters and the system id sort also apply, as the criteria's include flags
     * decide.
     */
    public List<Agent> getLicensedTestSystems(List<Platform> platforms, String organizationId, boolean batchMode) {
        AgentSearchCriteria licensedTestSystemsSearchCriteria = new AgentSearchCriteria(organizationId);
        licensedTestSystemsSearchCriteria.setPlatforms(platforms);
        List<Agent> agents = searchByCriteria(licensedTestSystemsSearchCriteria, batchMode);
        Agent.replacePasswordByStub(agents);
        return agents;
    }

    /**
     * Both filters work in place on the DAO's list. Decentral adapter engines are removed unless
     * the criteria includes them, and agents that are not secured test systems are removed unless
     * the criteria includes them. The result is then sorted by system id in natural ascending
     * order, and a null system id would make the sort throw.
     */
    public List<Agent> searchByCriteria(AgentSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(AgentSearchCriteria searchCriteria, boolean batchMode): {}, {}", searchCriteria, batchMode);
        List<Agent> agents = agentDao.searchByCriteria(searchCriteria, batchMode);
        if (!searchCriteria.isIncludeDecentralAdapterEngines()) {
            CollectionUtils.filter(agents, agent -> !agent.getDeserializedAdditionalData().isDecentralAdapterEngine());
        }
        if (!searchCriteria.isIncludeNotSecuredAgents()) {
            CollectionUtils.filter(agents, agent -> agent.isSecuredTestSystem());
        }
        agents.sort(Comparator.comparing(Agent::getSystemId));
        return agents;
    }

    /**
     * Looks only at non-virtual PRO agents of the organization and returns the first one, in DAO
     * order, that is a decentral adapter engine with the given parent id and label. An empty label
     * is turned into null, so both "" and null match only agents whose stored label is null, since
     * StringUtils.equals(null, null) is true. parentAgentId must be non-null because equals is
     * called on it. When nothing matches, an IllegalArgumentException names both values.
     */
    public Agent getDecentralAgent(String decentralAdapterEngineLabel, String parentAgentId, String organizationId, boolean batchMode) {
        log.debug("#getDecentralAgent(String decentralAdapterEngineLabel, String parentAgentId, String organizationId, boolean batchMode): {}, {}, {}, {}",
            decentralAdapterEngineLabel, parentAgentId, organizationId, batchMode);
        if (StringUtils.isEmpty(decentralAdapterEngineLabel)) {
            decentralAdapterEngineLabel = null;
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));
        agentSearchCriteria.setVirtual(false);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        for (Agent agent : agents) {
            if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine() &&
                parentAgentId.equals(agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getParentAgentId()) &&
                StringUtils.equals(decentralAdapterEngineLabel, agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getDecentralAdapterEngineLabel())) {
                return agent;
            }
        }
        throw new IllegalArgumentException(
            String.format("Agent is not found by parentAgentId = %s, decentralAdapterEngineLabel = %s", parentAgentId, decentralAdapterEngineLabel)
        );
    }

    /**
     * Uses the same search as getDecentralAgent but ignores the label, collecting every decentral
     * adapter engine under the parent. It returns an empty list when none match.
     */
    public List<Agent> getDecentralAgentsForParentAgent(String parentAgentId, String organizationId, boolean batchMode) {
        log.debug("#getDecentralAgentsForParentAgent(String parentAgentId, String organizationId, boolean batchMode): {}, {}, {}", parentAgentId, organizationId, batchMode);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));
        agentSearchCriteria.setVirtual(false);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        List<Agent> decentralAgent = new ArrayList<>();

        for (Agent agentToCheck : agents) {
            if (agentToCheck.getDeserializedAdditionalData().isDecentralAdapterEngine() &&
                parentAgentId.equals(agentToCheck.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getParentAgentId())) {
                decentralAgent.add(agentToCheck);
            }
        }
        return decentralAgent;
    }

    /**
     * Fetches the counts with one query per count type for all agent ids together rather than one
     * query per agent. Each returned pair carries an agent id on the left and a count on the
     * right, and the id-to-agent map applies that count to the matching agent. Agents with no
     * count row keep the count value they were loaded with.
     */
    public List<Agent> getWithNumberOfRelatedObjects (String organizationId) {
        log.debug("#getWithNumberOfRelatedObjects(String organizationId): {}", organizationId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
        Map<String, Agent> agentMap = Utils.buildIdToObjectMap(agents, Agent::getId);

        List<String> ids = Utils.getValuesList(agents, Agent::getId);
        List<PairOfStringAndInteger> countOfConsumersByAgentIds = consumerMapper.getCountOfConsumersByAgentIds(ids);
        for (PairOfStringAndInteger pair : countOfConsumersByAgentIds) {
            agentMap.get(pair.getLeft()).setNumberOfConsumers(pair.getRight());
        }

        List<PairOfStringAndInteger> countOfIntegrationObjectsByAgentIds = integrationObjectMapper.getCountOfIntegrationObjectsByAgentIds(ids);
        for (PairOfStringAndInteger pair : countOfIntegrationObjectsByAgentIds) {
            agentMap.get(pair.getLeft()).setNumberOfIntegrationObjects(pair.getRight());
        }
        agents.sort(Comparator.comparing(Agent::getSystemId));
        return agents;
    }

    /**
     * Uses the DAO overload without a batchMode flag and throws an IllegalArgumentException such
     * as "Cannot find agent with id a1" when the agent is absent for that organization.
     */
    public Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId) {
        Agent targetAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (targetAgent == null) {
            throw new IllegalArgumentException(String.format(
                "Cannot find agent with id %s",
                agentId
            ));
        }
        return targetAgent;
    }
}
