package com.garravan.irt.ai.application.agent;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class AgentCapabilityService {

    private final AgentSearchService agentSearchService;

    /**
     * Returns the list of CPI agents available for the current organization with optional filtering.
     * <p>
     * Filtering parameters:
     * <ul>
     *   <li>{@code agentIds} — restricts results to agents whose ID is in the list</li>
     *   <li>{@code agentSystemNames} — restricts results to agents whose agent system ID is in the list</li>
     * </ul>
     * If the filters match no agent, all agents are returned.
     * Password fields are masked in the response.
     */
    public List<Agent> listAgents(List<String> agentIds, List<String> agentSystemNames, String organizationId) {
        // Only list sizes are logged, never the IDs themselves.
        log.debug("#listAgents: organizationId={}, agentIds (count)={}, agentSystemNames (count)={}",
                organizationId,
                agentIds != null ? agentIds.size() : 0,
                agentSystemNames != null ? agentSystemNames.size() : 0);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(List.of(Platform.CPI));
        if (CollectionUtils.isNotEmpty(agentIds)) {
            agentSearchCriteria.setAgentIds(agentIds);
        }
        if (CollectionUtils.isNotEmpty(agentSystemNames)) {
            agentSearchCriteria.setAgentSystemIds(agentSystemNames);
        }

        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, false);
        // hasFilters comes from the raw arguments, so null and empty lists both count as "no
        // filter". The fallback query runs only when a real filter matched nothing.
        boolean hasFilters = CollectionUtils.isNotEmpty(agentIds) || CollectionUtils.isNotEmpty(agentSystemNames);
        if (hasFilters && agents.isEmpty()) {
            log.debug("#listAgents: no agents matched filters, falling back to all agents");
            // Only the ID filters are cleared; the organization and CPI platform restriction stay.
            // The fallback therefore returns every CPI agent of the organization.
            agentSearchCriteria.setAgentIds(null);
            agentSearchCriteria.setAgentSystemIds(null);
            agents = agentSearchService.searchByCriteria(agentSearchCriteria, false);
        }
        // Masking runs after the fallback, so both result paths return masked passwords.
        Agent.replacePasswordByStub(agents);
        return agents;
    }
}
