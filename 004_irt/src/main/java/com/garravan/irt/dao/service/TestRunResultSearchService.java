/*
 * Looks up test run results for one organization and finds messages and results that match a given
 * message or result on the coordinates kept in its deserialized additional data. Test run result
 * reads go through TestRunResultDao, inbound payload links come from MessageDao, and the message
 * search goes to MessageSearchService. getTestRunResultsByFilter is the enriching path: it sets
 * each result's inbound payload id and runs the group id calculation.
 * searchSimilarUnexpectedTestRunResults reuses that path, while the criteria-based searches return
 * DAO rows as they are. The class holds no state of its own beyond the three injected
 * collaborators.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.testingtool.dto.GetMessagesByFilterResponse;
import com.garravan.irt.common.model.testingtool.dto.GetTestRunResultsByFilterResponse;
import com.garravan.irt.common.model.testingtool.dto.GetUnexpectedTestRunResultsRequest;
import com.garravan.irt.common.model.testingtool.dto.GetUnexpectedTestRunResultsResponse;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds the constructor from the three final fields, and Spring injects them through it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunResultSearchService {

    private final TestRunResultDao testRunResultDao;
    private final MessageDao messageDao;
    private final MessageSearchService messageSearchService;

    /**
     * Fails fast instead of handing back null, so callers never need a null check; the exception
     * text names only the id, not the organization.
     */
    public TestRunResult getTestRunResultById(String id, String organizationId) {
        log.debug("#getTestRunResultById(String id, String organizationId): {}, {}", id, organizationId);
        TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(id, organizationId);
        if (testRunResult == null) {
            throw new IllegalArgumentException(String.format("Cannot find TestRunResult by id %s", id));
        }
        return testRunResult;
    }

    /**
     * The page query, the count query and the payload link lookup share one Spring transaction
     * when this method is entered through the Spring proxy.
     */
    @Transactional
    public GetTestRunResultsByFilterResponse getTestRunResultsByFilter(TestRunResultFilter testRunResultFilter) {
        log.debug("#getTestRunResultsByFilter(TestRunResultFilter testRunResultFilter): {}", testRunResultFilter);
        List<TestRunResult> testRunResults = testRunResultDao.selectByFilter(testRunResultFilter, false);
        // The count uses the same filter as the page, so it is the total number of matches, not
        // the size of the returned page.
        int totalCountOfTestRunResults = testRunResultDao.getCountOfTestRunResultsByFilter(testRunResultFilter, false);

        List<String> inboundMessageIds = Utils.getValuesList(testRunResults, TestRunResult::getInboundMessageId);
        // The payload link query runs only when at least one inbound message id was collected;
        // otherwise the results keep whatever inbound payload id they already had.
        if (CollectionUtils.isNotEmpty(inboundMessageIds)) {
            // Turns each (inbound message id, payload id) pair into a map entry, keyed by the left
            // value and holding the right value.
            Map<String, String> inboundMessageIdToPayloadIdMap = Utils.buildMapFromList(
                messageDao.selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(inboundMessageIds, false),
                MutablePair::getLeft,
                MutablePair::getRight
            );
            // Every result on the page is overwritten, even one whose id has no link. For ids A
            // and B where only A has a link, A gets its payload id and B gets null, because the
            // lookup falls back to the explicit null default.
            testRunResults.forEach(
                testRunResult -> testRunResult.setInboundPayloadId(
                    MapUtils.getString(
                        inboundMessageIdToPayloadIdMap,
                        testRunResult.getInboundMessageId(),
                        (String) null
                    )
                )
            );
        }
        List<String> expectedMessageIds = Utils.getValuesList(
            testRunResults,
            TestRunResult::getExpectedMessageId
        );
        // The group id calculation runs only when some result on the page carries an expected
        // message id.
        if (CollectionUtils.isNotEmpty(expectedMessageIds)) {
            TestRun.calcResultsGroupIdIntegerRepresentation(testRunResults);
        }
        return new GetTestRunResultsByFilterResponse(
            totalCountOfTestRunResults,
            testRunResults
        );
    }

    /**
     * Returns the DAO rows without enrichment, so inbound payload ids are not filled in here,
     * unlike in getTestRunResultsByFilter.
     */
    public List<TestRunResult> searchTestRunResults(TestRunResultSearchCriteria testRunResultSearchCriteria) {
        log.debug("#searchTestRunResults(TestRunResultSearchCriteria testRunResultSearchCriteria): {}", testRunResultSearchCriteria);
        return testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
    }

    public GetUnexpectedTestRunResultsResponse getUnexpectedTestRunResultsByGroupId(
        GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest,
        String organizationId
    ) {
        log.debug("#getUnexpectedTestRunResultsByGroupId(GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest, String organizationId): {}, {}",
            getUnexpectedTestRunResultsRequest, organizationId
        );
        // The criteria narrow the search to the requested test run, the requested group and the
        // UNEXPECTED status, all inside the caller's organization.
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(
            Collections.singletonList(
                getUnexpectedTestRunResultsRequest.getTestRunId()
            )
        );
        testRunResultSearchCriteria.setGroupId(getUnexpectedTestRunResultsRequest.getGroupId());
        testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.UNEXPECTED);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        List<GetUnexpectedTestRunResultsResponse.MessageInterfaceShortDataItem> items = new ArrayList<>();
        for (TestRunResult testRunResult : testRunResults) {
            // The constructor is positional, so the order of these nine values must match the
            // item's constructor parameters.
            items.add(
                new GetUnexpectedTestRunResultsResponse.MessageInterfaceShortDataItem(
                    testRunResult.getId(),
                    testRunResult.getDeserializedAdditionalData().getModelStepId(),
                    testRunResult.getDeserializedAdditionalData().getChildCount(),
                    testRunResult.getDeserializedAdditionalData().getBranchId(),
                    testRunResult.getDeserializedAdditionalData().getActivity(),

                    testRunResult.getDeserializedAdditionalData().getSplitIndex(),
                    testRunResult.getDeserializedAdditionalData().getMulticastIndex(),

                    testRunResult.getDeserializedAdditionalData().getGarravanSplitIndex(),
                    testRunResult.getDeserializedAdditionalData().getGarravanMulticastIndex()
                )
            );
        }
        return new GetUnexpectedTestRunResultsResponse(
            items
        );
    }

    /**
     * Matches stored messages against the expected message's test case and its step coordinates:
     * step, activity, branch, split and multicast indexes, child count and the first-MPL flag.
     */
    public List<Message> searchSimilarMessages(Message expectedMessage, String organizationId) {
        MessageFilter messageFilter = new MessageFilter(organizationId);
        // One page of up to 100,000 with nothing skipped stands in for "all matches"; any match
        // beyond that count is not returned.
        messageFilter.setCountOfObjectsOnPage(100_000);
        messageFilter.setCountOfSkippedObjects(0);

        messageFilter.setTestCaseId(expectedMessage.getTestCaseId());

        messageFilter.setModelStepId(expectedMessage.getDeserializedAdditionalData().getModelStepId());
        messageFilter.setActivity(expectedMessage.getDeserializedAdditionalData().getActivity());
        messageFilter.setBranchId(expectedMessage.getDeserializedAdditionalData().getBranchId());

        messageFilter.setSplitIndex(expectedMessage.getDeserializedAdditionalData().getSplitIndex());
        messageFilter.setMulticastIndex(expectedMessage.getDeserializedAdditionalData().getMulticastIndex());

        messageFilter.setGarravanSplitIndex(expectedMessage.getDeserializedAdditionalData().getGarravanSplitIndex());
        messageFilter.setGarravanMulticastIndex(expectedMessage.getDeserializedAdditionalData().getGarravanMulticastIndex());

        messageFilter.setChildCount(expectedMessage.getDeserializedAdditionalData().getChildCount());

        messageFilter.setRelatesToFirstMpl(expectedMessage.getDeserializedAdditionalData().isRelatesToFirstMpl());

        // Sender, interface and receiver are optional in the additional data; when one is null its
        // filter fields are left at their defaults instead of being set.
        if (expectedMessage.getDeserializedAdditionalData().getFrom() != null) {
            messageFilter.setFromParty(expectedMessage.getDeserializedAdditionalData().getFrom().getPartyID());
            messageFilter.setFromComponent(expectedMessage.getDeserializedAdditionalData().getFrom().getComponentID());
        }

        if (expectedMessage.getDeserializedAdditionalData().getInterfaceInfo() != null) {
            messageFilter.setInterfaceName(expectedMessage.getDeserializedAdditionalData().getInterfaceInfo().getName());
            messageFilter.setInterfaceNamespace(expectedMessage.getDeserializedAdditionalData().getInterfaceInfo().getNamespace());
        }

        if (expectedMessage.getDeserializedAdditionalData().getTo() != null) {
            messageFilter.setToParty(expectedMessage.getDeserializedAdditionalData().getTo().getPartyID());
            messageFilter.setToComponent(expectedMessage.getDeserializedAdditionalData().getTo().getComponentID());
        }

        // Delegates to MessageSearchService and returns only its message list, dropping whatever
        // else that response carries.
        GetMessagesByFilterResponse messagesByFilter = messageSearchService.getMessagesByFilter(messageFilter);

        return messagesByFilter.getMessages();
    }

    /**
     * Looks within the same test run for UNEXPECTED results that share the given result's step
     * coordinates. Unlike the message search, it does not filter on test case, sender, receiver or
     * interface.
     */
    public List<TestRunResult> searchSimilarUnexpectedTestRunResults(TestRunResult unexpectedTestRunResult, String organizationId) {
        TestRunResultFilter testRunResultFilter = new TestRunResultFilter(organizationId);
        // Uses the same single large page as the message search, so at most 100,000 results come
        // back.
        testRunResultFilter.setCountOfObjectsOnPage(100_000);
        testRunResultFilter.setCountOfSkippedObjects(0);

        testRunResultFilter.setTestRunId(unexpectedTestRunResult.getTestRunId());
        testRunResultFilter.setResultStatuses(
            Collections.singletonList(TestRunResultStatus.UNEXPECTED)
        );

        testRunResultFilter.setModelStepId(unexpectedTestRunResult.getDeserializedAdditionalData().getModelStepId());
        testRunResultFilter.setActivity(unexpectedTestRunResult.getDeserializedAdditionalData().getActivity());
        testRunResultFilter.setBranchId(unexpectedTestRunResult.getDeserializedAdditionalData().getBranchId());

        testRunResultFilter.setSplitIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getSplitIndex());
        testRunResultFilter.setMulticastIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getMulticastIndex());

        testRunResultFilter.setGarravanSplitIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getGarravanSplitIndex());
        testRunResultFilter.setGarravanMulticastIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getGarravanMulticastIndex());

        testRunResultFilter.setChildCount(unexpectedTestRunResult.getDeserializedAdditionalData().getChildCount());

        testRunResultFilter.setRelatesToFirstMpl(unexpectedTestRunResult.getDeserializedAdditionalData().isRelatesToFirstMpl());

        // Goes through getTestRunResultsByFilter so the returned results carry inbound payload
        // ids. Because this is a call on this, it does not pass through the Spring proxy.
        GetTestRunResultsByFilterResponse testRunResultsByFilter = getTestRunResultsByFilter(testRunResultFilter);

        return testRunResultsByFilter.getTestRunResults();
    }

    /**
     * Finds NOT_RECEIVED results in one test run whose expected message is among the given ids,
     * then keeps only those whose additional data says the interface must be mapped manually.
     */
    public List<TestRunResult> searchSimilarManuallyMappedTestRunResults(
        List<String> expectedMessageIds, String testRunId, String organizationId
    ) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setExpectedMessageIds(expectedMessageIds);

        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);

        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        // Removes non-matching elements in place, so it relies on the DAO returning a modifiable
        // list; the same list object is what gets returned.
        CollectionUtils.filter(testRunResults, testRunResult -> testRunResult.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually());

        return testRunResults;
    }
}
