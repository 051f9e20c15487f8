/*
 * Reads, searches, inserts, updates and bulk-deletes recording requests, and returns request ids
 * either by agent object ids or for an agent's started requests that have no test run id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RecordingRequestMapper {

    /**
     * Not scoped by organization, unlike getByIdAndOrganizationId.
     */
    RecordingRequest getById(String id);

    RecordingRequest getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria recordingRequestSearchCriteria);

    List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds);

    List<String> selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(String agentId);

    int insert(RecordingRequest recordingRequest);

    int update(RecordingRequest recordingRequest);

    int deleteByIds(List<String> ids);
}
