/*
 * Filter object for agent searches within one organization. It can be built three ways: the
 * one-argument constructor, the builder started with builder(organizationId), or
 * copyAgentSearchCriteria. The constructor sets includeNotSecuredAgents to true, while the builder
 * leaves it false unless it is set. The two paths therefore give different defaults.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Decentral adapter engines are left out of AgentSearchService results unless the matching include
 * flag is set; agents that are not secured test systems only when includeNotSecuredAgents is cleared.
 */
@Getter
@Setter
@ToString
public class AgentSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> agentIds;
    private List<String> agentSystemIds;
    private List<Platform> platforms;
    /**
     * Declared as Boolean rather than boolean, so it can stay null, unlike the two primitive
     * flags, which start as false.
     */
    private Boolean virtual;
    private String host;
    private boolean includeDecentralAdapterEngines;
    /**
     * Only the one-argument constructor sets this to true; builder(organizationId).build() leaves
     * it false.
     */
    private boolean includeNotSecuredAgents;

    /**
     * Searches of the organization see all its agents, secured test systems or not, unless the flag
     * is cleared.
     */
    public AgentSearchCriteria(String organizationId) {
        super(organizationId);
        this.includeNotSecuredAgents = true;
    }

    /**
     * Named hiddenBuilder so callers go through builder(organizationId). toBuilder copies all
     * fields into a new builder.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public AgentSearchCriteria(
            String organizationId,
            List<String> agentIds,
            List<String> agentSystemIds,
            List<Platform> platforms,
            Boolean virtual,
            String host,
            boolean includeDecentralAdapterEngines,
            boolean includeNotSecuredAgents
    ) {
        super(organizationId);
        this.agentIds = agentIds;
        this.agentSystemIds = agentSystemIds;
        this.platforms = platforms;
        this.virtual = virtual;
        this.host = host;
        this.includeDecentralAdapterEngines = includeDecentralAdapterEngines;
        this.includeNotSecuredAgents = includeNotSecuredAgents;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static AgentSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static AgentSearchCriteria copyAgentSearchCriteria(AgentSearchCriteria oldAgentSearchCriteria) {
        // The copy starts from the one-argument constructor, then overwrites every field,
        // including includeNotSecuredAgents. The copy therefore matches the original rather than
        // the constructor's defaults.
        AgentSearchCriteria newAgentSearchCriteria = new AgentSearchCriteria(oldAgentSearchCriteria.getOrganizationId());
        newAgentSearchCriteria.setAgentIds(oldAgentSearchCriteria.getAgentIds());
        newAgentSearchCriteria.setAgentSystemIds(oldAgentSearchCriteria.getAgentSystemIds());
        newAgentSearchCriteria.setPlatforms(oldAgentSearchCriteria.getPlatforms());
        newAgentSearchCriteria.setVirtual(oldAgentSearchCriteria.getVirtual());
        newAgentSearchCriteria.setHost(oldAgentSearchCriteria.getHost());
        newAgentSearchCriteria.setIncludeDecentralAdapterEngines(oldAgentSearchCriteria.isIncludeDecentralAdapterEngines());
        newAgentSearchCriteria.setIncludeNotSecuredAgents(oldAgentSearchCriteria.isIncludeNotSecuredAgents());
        return newAgentSearchCriteria;
    }
}
