/*
 * Forwards tagging rule reads and writes to TaggingRuleMapper. Each method gets its mapper from
 * the inherited getMapperWithCurrentContext, passing the caller's batchMode flag through
 * unchanged, so the choice of mapper is made per call. The constructor hands the plain mapper, the
 * batch mapper and the SqlSessionFactory to AbstractDao. Rule rows and rule-to-agent links are
 * written through separate calls: links are added one agent at a time and can be removed only all
 * at once for a rule.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.TaggingRuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Tagging rules of an organization and their links to the agents they apply to. The agents of a
 * rule are read separately (getAgentIdsByTaggingRuleId); the rule rows do not carry them.
 */
@Component
@DaoComponent
public class TaggingRuleDao extends AbstractDao<TaggingRuleMapper> {

    /**
     * The qualifier makes the second argument the bean named batchTaggingRuleMapper, while the
     * first argument takes the default TaggingRuleMapper bean.
     */
    public TaggingRuleDao(
        TaggingRuleMapper mapper,
        @Qualifier("batchTaggingRuleMapper") TaggingRuleMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TaggingRule> getByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationId(organizationId);
    }

    /**
     * Null when the organization has no rule with that id.
     */
    public TaggingRule getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Agent ids come only from the link rows, so a rule without links gives an empty list from
     * MyBatis rather than an error.
     */
    public List<String> getAgentIdsByTaggingRuleId(String taggingRuleId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAgentIdsByTaggingRuleId(taggingRuleId);
    }

    public int insert(TaggingRule taggingRule, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(taggingRule);
    }

    public int update(TaggingRule taggingRule, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(taggingRule);
    }

    public int deleteById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteById(id);
    }

    /**
     * Adds exactly one rule-to-agent link, so linking several agents takes one call per agent.
     */
    public int insertTaggingRuleToAgentLink(String taggingRuleId, String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertTaggingRuleToAgentLink(taggingRuleId, agentId);
    }

    /**
     * Removes every agent link of the rule at once; this class has no call that removes a single
     * link.
     */
    public int deleteTaggingRuleToAgentLinksByTaggingRuleId(String taggingRuleId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteTaggingRuleToAgentLinksByTaggingRuleId(taggingRuleId);
    }
}
