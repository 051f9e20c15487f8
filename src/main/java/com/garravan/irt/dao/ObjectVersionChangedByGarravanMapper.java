/*
 * Records object version changes, finds them by organization, agent, tracked object type and
 * object name, and deletes them in bulk by id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ObjectVersionChangedByGarravanMapper {

    int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan);

    /**
     * Four named parameters; the SQL must use exactly these names, and a mismatch fails at call
     * time with a binding error.
     */
    List<ObjectVersionChangedByGarravan> selectByAgentIdObjectTypeAndName(
        @Param("organizationId") String organizationId,
        @Param("agentId") String agentId,
        @Param("objectType") TrackedObjectType objectType,
        @Param("objectName") String objectName
    );

    int deleteByIds(List<String> ids);
}
