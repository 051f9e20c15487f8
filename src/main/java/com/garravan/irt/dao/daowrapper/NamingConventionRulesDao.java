/*
 * Stores naming convention rules keyed by agent id through the mapper that AbstractDao picks from
 * each call's batchMode flag. There is no update, so this DAO offers delete-then-insert as the
 * only way to change stored rules.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.dao.NamingConventionRulesMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Naming convention rules, one set per agent.
 */
@Component
@DaoComponent
public class NamingConventionRulesDao extends AbstractDao<NamingConventionRulesMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchNamingConventionRulesMapper,
     * keeping it apart from the unqualified mapper of the same type.
     */
    public NamingConventionRulesDao(
        NamingConventionRulesMapper mapper,
        @Qualifier("batchNamingConventionRulesMapper") NamingConventionRulesMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Null when no rules are stored for the agent.
     */
    public NamingConventionRules getByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByAgentId(agentId);
    }

    public int insert(NamingConventionRules namingConventionRules, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(namingConventionRules);
    }

    public int deleteByAgentId(String agentId, boolean batchMode) {
        // Returns the mapper's count of deleted rows.
        return getMapperWithCurrentContext(batchMode).deleteByAgentId(agentId);
    }
}
