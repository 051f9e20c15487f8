/*
 * MyBatis mapper for Rule records and their many-to-many links to external integration ids, which
 * are added and removed one pair at a time. It is registered as ruleMapper and as batchRuleMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RuleMapper {

    Rule getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria ruleSearchCriteria);

    List<String> getExternalIntegrationIdsByRuleId(String ruleId);

    int insert(Rule rule);

    int update(Rule rule);

    /**
     * Each call adds one link row. The int is an affected-row count only through the SIMPLE
     * mapper, because BATCH queues the statement.
     */
    int addLinkBetweenRuleAndExternalIntegration(@Param("ruleId") String ruleId, @Param("externalIntegrationId") String externalIntegrationId);

    int deleteLinkBetweenRuleAndExternalIntegration(@Param("ruleId") String ruleId, @Param("externalIntegrationId") String externalIntegrationId);

    int deleteByIds(List<String> ids);
}
