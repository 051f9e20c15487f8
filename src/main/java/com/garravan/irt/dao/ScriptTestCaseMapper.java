/*
 * MyBatis mapper that reads, inserts and deletes ScriptTestCase records, and lists them by tracked
 * object group within an organization.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.groovyide.ScriptTestCase;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ScriptTestCaseMapper {

    List<ScriptTestCase> getByTrackedObjectGroupIdAndOrganizationId(
        @Param("trackedObjectGroupId") String trackedObjectGroupId,
        @Param("organizationId") String organizationId
    );

    /**
     * Gives null when the statement yields no row; more than one row makes MyBatis throw
     * TooManyResultsException.
     */
    ScriptTestCase getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    int insert(ScriptTestCase scriptTestCase);

    int deleteById(String id);
}
