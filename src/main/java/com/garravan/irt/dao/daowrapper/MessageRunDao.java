/*
 * Reads and writes message runs and their links to test run results by delegating each call to the
 * mapper that AbstractDao returns from getMapperWithCurrentContext. Every method hands its
 * batchMode flag on, except the one-argument searchByCriteria, which takes the flag from
 * isBatchContext. Results pass back unchanged: lists or single rows for reads, row counts for
 * writes. Runs are addressed either by test run id alone or by test run id plus inbound message
 * id. Bulk deletes of runs and links go through an inherited helper that receives the id list and
 * a mapper call.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.dao.MessageRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Message runs (one per inbound message sent in a test run) and their links to test run results.
 */
@Component
@DaoComponent
public class MessageRunDao extends AbstractDao<MessageRunMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchMessageRunMapper, so it can
     * receive a different bean from the unqualified mapper of the same type.
     */
    public MessageRunDao(
        MessageRunMapper mapper,
        @Qualifier("batchMessageRunMapper") MessageRunMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Takes the mode from isBatchContext, so callers that follow the current context need not pass
     * one. The two-argument overload does the work.
     */
    public List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria) {
        return searchByCriteria(messageRunSearchCriteria, isBatchContext());
    }

    public List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(messageRunSearchCriteria);
    }

    /**
     * selectByFilter and getCountOfMessageRunsByFilter take the same filter type, so one filter
     * object can yield both the rows and their count.
     */
    public List<MessageRun> selectByFilter(MessageRunFilter messageRunFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilter(messageRunFilter);
    }

    public int getCountOfMessageRunsByFilter(MessageRunFilter messageRunFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfMessageRunsByFilter(messageRunFilter);
    }

    /**
     * Same pairing as above: this method and the count below share
     * MessageRunWithTestRunResultsFilter.
     */
    public List<MessageRun> selectByFilterWithTestRunResults(MessageRunWithTestRunResultsFilter messageRunFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilterWithTestRunResults(messageRunFilter);
    }

    public int getCountOfMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfMessageRunsWithTestRunResultsByFilter(messageRunFilter);
    }

    /**
     * Keyed by test run id only, unlike the next method, which also narrows by inbound message id.
     */
    public int saveErrorMessageByTestRunId(String testRunId, String errorMessage, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).saveErrorMessageByTestRunId(testRunId, errorMessage);
    }

    public int saveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).saveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage);
    }

    /**
     * Marks the message run of the inbound message in the test run as sent with error and stores
     * the error message.
     */
    public int setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(
        String testRunId, String inboundMessageId, String errorMessage, boolean batchMode
    ) {
        // The mapper's count is returned without a check, so callers decide what a 0 means.
        return getMapperWithCurrentContext(batchMode).setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(
            testRunId, inboundMessageId, errorMessage
        );
    }

    /**
     * The message run of the inbound message in the test run; null when there is none.
     */
    public MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId);
    }

    /**
     * Both insert and update pass the whole MessageRun and return the mapper's row count.
     */
    public int insert(MessageRun messageRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(messageRun);
    }

    public int update(MessageRun messageRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(messageRun);
    }

    /**
     * Marks the message run of the inbound message in the test run as sent at sendingDate and
     * clears its error message.
     */
    public int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(
        String testRunId, String inboundMessageId, Date sendingDate, boolean batchMode
    ) {
        // sendingDate reaches the mapper exactly as given. The DAO does not replace a null with
        // the current time.
        return getMapperWithCurrentContext(batchMode).setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(
            testRunId, inboundMessageId, sendingDate
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The method reference binds the mapper once, before the helper starts calling
        // deleteByIds.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunIds, boolean batchMode) {
        // Links can be cleared from the message run side here or from the test run result side in
        // the next method.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            messageRunIds, getMapperWithCurrentContext(batchMode)::deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds
        );
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunResultIds, boolean batchMode) {
        // Same helper and mapper binding as the message-run-side delete. The return is the
        // helper's int for all ids given.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testRunResultIds, getMapperWithCurrentContext(batchMode)::deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds
        );
    }
}
