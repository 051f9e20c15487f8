/*
 * Reads, inserts and deletes naming convention rules by agent id; with no update statement,
 * replacing them takes a delete followed by an insert.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface NamingConventionRulesMapper {

    NamingConventionRules getByAgentId(String agentId);

    int insert(NamingConventionRules namingConventionRules);

    int deleteByAgentId(String agentId);
}
