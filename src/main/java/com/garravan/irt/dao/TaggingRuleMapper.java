/*
 * MyBatis mapper for TaggingRule records and their agent links. Links are added one agent per call
 * and removed all at once per rule.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaggingRuleMapper {

    List<TaggingRule> getByOrganizationId(String organizationId);

    TaggingRule getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<String> getAgentIdsByTaggingRuleId(String taggingRuleId);

    int insert(TaggingRule taggingRule);

    int update(TaggingRule taggingRule);

    int deleteById(String id);

    int insertTaggingRuleToAgentLink(@Param("taggingRuleId") String taggingRuleId, @Param("agentId") String agentId);

    /**
     * Drops every agent link of one rule, so re-linking a rule means calling this and then
     * insertTaggingRuleToAgentLink per agent.
     */
    int deleteTaggingRuleToAgentLinksByTaggingRuleId(String taggingRuleId);
}
