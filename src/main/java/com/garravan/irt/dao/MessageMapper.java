/*
 * Reads and writes messages and counts them per recording request or test case, split into inbound
 * and outbound. Filter selection and counting come as a pair taking the same MessageFilter, and
 * inbound messages can be linked to their payload ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MessageMapper {

    Message selectById(String id);

    Message selectByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria);

    List<Message> selectByFilter(MessageFilter messageFilter);

    int getCountOfMessagesByFilter(MessageFilter messageFilter);

    /**
     * Boxed Integer, so a missing result arrives as null instead of causing the binding error a
     * primitive int would raise.
     */
    Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId);

    /**
     * Returns one Counter per group; the unannotated list reaches the SQL under MyBatis's default
     * list name.
     */
    List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds);

    List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds);

    // Pairs of inbound message id (left) and payload id (right).

    List<PairOfStrings> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(List<String> inboundMessageIds);

    /**
     * Returns plain payload ids, without the inbound message link that the method above keeps.
     */
    List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds);

    int insert(Message message);

    int update(Message message);

    int deleteByIds(List<String> ids);
}
