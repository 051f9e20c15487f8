/*
 * Wraps AgentMapper so agent reads and writes go through AbstractDao, which holds a plain mapper
 * and a batchAgentMapper and hands one back from getMapperWithCurrentContext. Most methods pass
 * their arguments straight to the mapper and return its result. Overloads without a batchMode flag
 * do one of two things: they call isBatchContext() and forward, or they use the no-argument
 * getMapperWithCurrentContext(). searchByCriteria is the one method with logic of its own: it
 * feeds an id list through performPartialOperation in portions and collects each portion's rows
 * into one list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AgentDao extends AbstractDao<AgentMapper> {

    /**
     * The qualifier makes Spring inject the bean named batchAgentMapper as the second mapper; both
     * mappers and the session factory go to AbstractDao as they are.
     */
    public AgentDao(AgentMapper mapper, @Qualifier("batchAgentMapper") AgentMapper batchMapper,
                    SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public Agent getBySystemIdAndOrganizationId(String systemId, String organizationId) {
        // The shorter getByIdAndOrganizationId overload calls getMapperWithCurrentContext()
        // directly; this one instead resolves the mode through isBatchContext() and delegates to
        // the three-argument version.
        return getBySystemIdAndOrganizationId(systemId, organizationId, isBatchContext());
    }

    public Agent getBySystemIdAndOrganizationId(String systemId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getBySystemIdAndOrganizationId(systemId, organizationId);
    }

    public int getCountOfLicensedAgentsByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfLicensedAgentsByOrganizationId(organizationId);
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria) {
        return searchByCriteria(agentSearchCriteria, isBatchContext());
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batchMode) {
        // The total counts both id lists, with a null list counting as 0 through
        // CollectionUtils.size, and is handed to performPartialOperation whichever list ends up
        // split.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(agentSearchCriteria);
        List<Agent> agents = new ArrayList<>();
        // Each callback sets its portion on this one object returned by copyAgentSearchCriteria
        // and queries with it, so each call overwrites the list set by the previous callback.
        AgentSearchCriteria partialAgentSearchCriteria = AgentSearchCriteria.copyAgentSearchCriteria(agentSearchCriteria);
        // Only more than 2000 agent ids selects agent-id splitting. With 2500 agent ids and 10
        // system ids the count is 2510 and the agent ids are split. With 1500 agent ids and 300
        // system ids the count is 1800, the system ids go through performPartialOperation, and all
        // 1500 agent ids stay in every query.
        if (CollectionUtils.size(agentSearchCriteria.getAgentIds()) > 2000) {
            performPartialOperation(numberOfElementsInAllLists, agentSearchCriteria.getAgentIds(), partialAgentIds -> {
                partialAgentSearchCriteria.setAgentIds((List<String>) partialAgentIds);
                // The mapper is fetched anew in each callback, and each portion's rows are
                // appended in callback order with no duplicate removal.
                agents.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialAgentSearchCriteria));
            });
        } else {
            performPartialOperation(numberOfElementsInAllLists, agentSearchCriteria.getAgentSystemIds(), partialAgentSystemIds -> {
                partialAgentSearchCriteria.setAgentSystemIds((List<String>) partialAgentSystemIds);
                agents.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialAgentSearchCriteria));
            });
        }
        return agents;
    }

    public Agent getById(String agentId) {
        return getMapperWithCurrentContext().getById(agentId);
    }

    public Agent getById(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(agentId);
    }

    public int insert(Agent agent, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(agent);
    }

    public int update(Agent agent, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(agent);
    }

    public int deleteById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteById(id);
    }

    /**
     * CollectionUtils.size returns 0 for null, so criteria with neither list set give 0.
     */
    private int getNumberOfElementsInAllLists(AgentSearchCriteria agentSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(agentSearchCriteria.getAgentIds());
        numberOfElementsInAllLists += CollectionUtils.size(agentSearchCriteria.getAgentSystemIds());
        return numberOfElementsInAllLists;
    }
}
