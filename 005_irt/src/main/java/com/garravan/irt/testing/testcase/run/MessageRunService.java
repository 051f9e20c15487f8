/*
 * Serves filtered lookups of message runs by querying the DAO twice with the same filter, once for
 * a count and once for the rows, and pairing both results in a response object. Both methods pass
 * batch mode as false.
 */
package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.testing.testcase.run.dto.GetMessageRunsByFilterResponse;
import com.garravan.irt.testing.testcase.run.dto.GetMessageRunsWithTestRunResultsByFilterResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class MessageRunService {

    private final MessageRunDao messageRunDao;

    public GetMessageRunsByFilterResponse getMessageRunsByFilter(MessageRunFilter messageRunFilter) {
        log.debug("#getMessageRunsByFilter(MessageRunFilter messageRunFilter): {}", messageRunFilter);
        // Batch mode is fixed off here, and the same flag goes to both DAO calls so the count and
        // the rows are queried under the same setting.
        boolean batchMode = false;

        // The count and the selection are two separate DAO calls, so the count is not derived from
        // the size of the returned list.
        return new GetMessageRunsByFilterResponse(
            messageRunDao.getCountOfMessageRunsByFilter(messageRunFilter, batchMode),
            messageRunDao.selectByFilter(messageRunFilter, batchMode)
        );

    }

    /**
     * Same count-then-select pattern as above, but with a filter type and DAO variants that
     * include test run results.
     */
    public GetMessageRunsWithTestRunResultsByFilterResponse getMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter) {
        log.debug("#getMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter): {}", messageRunFilter);
        boolean batchMode = false;

        return new GetMessageRunsWithTestRunResultsByFilterResponse(
            messageRunDao.getCountOfMessageRunsWithTestRunResultsByFilter(messageRunFilter, batchMode),
            messageRunDao.selectByFilterWithTestRunResults(messageRunFilter, batchMode)
        );
    }
}
