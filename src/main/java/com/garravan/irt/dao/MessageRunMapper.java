/*
 * Persists message runs and their links to test run results. It offers filter lists with matching
 * counts, status and error-message updates keyed by test run and inbound message, and bulk
 * deletes. Link rows can be removed from either side, by message run ids or by test run result
 * ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.model.MessageRun;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MessageRunMapper {

    List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria);

    List<MessageRun> selectByFilter(MessageRunFilter messageRunFilter);

    int getCountOfMessageRunsByFilter(MessageRunFilter messageRunFilter);

    List<MessageRun> selectByFilterWithTestRunResults(MessageRunWithTestRunResultsFilter messageRunFilter);

    int getCountOfMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter);

    /**
     * Takes no inbound message id, so its key is the whole test run; the method below narrows the
     * same update to one inbound message.
     */
    int saveErrorMessageByTestRunId(@Param("testRunId") String testRunId, @Param("errorMessage") String errorMessage);

    int saveErrorMessageByTestRunIdAndInboundMessageId(@Param("testRunId") String testRunId, @Param("inboundMessageId") String inboundMessageId, @Param("errorMessage") String errorMessage);

    /**
     * Sets the sent-with-error status and saves the error in one statement;
     * setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId records a successful send
     * with its sending date.
     */
    int setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(@Param("testRunId") String testRunId, @Param("inboundMessageId") String inboundMessageId, @Param("errorMessage") String errorMessage);

    MessageRun selectByTestRunIdAndInboundMessageId(@Param("testRunId") String testRunId, @Param("inboundMessageId") String inboundMessageId);

    int insert(MessageRun messageRun);

    int update(MessageRun messageRun);

    int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(
        @Param("testRunId") String testRunId, @Param("inboundMessageId") String inboundMessageId, @Param("sendingDate") Date sendingDate
    );

    int deleteByIds(List<String> ids);

    int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunIds);

    int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunResultIds);
}
