/*
 * Reads, counts, writes and deletes recorded and test messages through MessageDao's MessageMapper.
 * Single-message lookups and filter queries use the no-argument mapper lookup. Counting and
 * id-list queries take a batchMode flag and pass their id lists to AbstractDao helpers, which call
 * the mapper method on the list and return its result. The overloads without a flag,
 * searchByCriteria and update, resolve the mode with isBatchContext() at call time.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Recorded and test messages.
 */
@Component
@DaoComponent
public class MessageDao extends AbstractDao<MessageMapper> {

    public MessageDao(
        MessageMapper mapper,
        @Qualifier("batchMessageMapper") MessageMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Message selectById(String id) {
        // Not scoped to an organization, unlike selectByIdAndOrganizationId below, so it can
        // return a message of any organization.
        return getMapperWithCurrentContext().selectById(id);
    }

    public Message selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria) {
        // Resolves the mode with isBatchContext() and forwards to the two-argument overload.
        return searchByCriteria(messageSearchCriteria, isBatchContext());
    }

    public List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(messageSearchCriteria);
    }

    public List<Message> selectByFilter(MessageFilter messageFilter) {
        // Takes the same filter type as getCountOfMessagesByFilter, so one filter can produce both
        // the rows and their count.
        return getMapperWithCurrentContext().selectByFilter(messageFilter);
    }

    public int getCountOfMessagesByFilter(MessageFilter messageFilter) {
        return getMapperWithCurrentContext().getCountOfMessagesByFilter(messageFilter);
    }

    /**
     * Number of outbound messages recorded for the inbound message.
     */
    public Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId, boolean batchMode) {
        // The boxed Integer is passed through unchanged, so callers that unbox it must allow for
        // null.
        return getMapperWithCurrentContext(batchMode).selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
    }

    public List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batchMode) {
        // Each Counter comes from the mapper for the recording request ids. The mapper behind the
        // method reference is fixed before the helper runs, so all its calls use the same mode.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            recordingRequestIds, getMapperWithCurrentContext(batchMode)::selectInboundCountByRecordingRequestIds
        );
    }

    public List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            recordingRequestIds, getMapperWithCurrentContext(batchMode)::selectOutboundCountByRecordingRequestIds
        );
    }

    /**
     * Per recording request, the number of its messages whose payload is stored remotely.
     */
    public List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            recordingRequestIds, getMapperWithCurrentContext(batchMode)::selectStoredRemotelyCountByRecordingRequestIds
        );
    }

    public List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        // Same pattern as the recording request counts, keyed by test case ids instead.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testCaseIds, getMapperWithCurrentContext(batchMode)::selectInboundCountByTestCaseIds
        );
    }

    public List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testCaseIds, getMapperWithCurrentContext(batchMode)::selectOutboundCountByTestCaseIds
        );
    }

    /**
     * Pairs of inbound message id (left) and its payload id (right).
     */
    public List<PairOfStrings> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(List<String> inboundMessageIds, boolean batchMode) {
        // The helper returns the mapper's pairs as they come, so an inbound message without a
        // payload link does not appear in the result.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            inboundMessageIds, getMapperWithCurrentContext(batchMode)::selectInboundMessageIdToPayloadIdLinksByInboundMessageIds
        );
    }

    public List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds, boolean batchMode) {
        // Returns a flat list of payload ids with no indication of which recording request each
        // belongs to.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            recordingRequestIds, getMapperWithCurrentContext(batchMode)::selectPayloadIdsByRecordingRequestIds
        );
    }

    public int insert(Message message, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(message);
    }

    public int update(Message message) {
        // Resolves the mode with isBatchContext() at call time and forwards to the two-argument
        // update.
        return update(message, isBatchContext());
    }

    public int update(Message message, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(message);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The mapper is chosen once, when the method reference is built, and the helper's int
        // result is returned unchanged.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
