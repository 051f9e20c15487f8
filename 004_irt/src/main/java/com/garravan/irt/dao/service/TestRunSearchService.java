/*
 * Reads test runs and their results for an organization, widening date criteria to whole days
 * before querying and enriching single runs with related data. The detailed lookup loads one run
 * and attaches its test system agent with the password replaced by a stub, its alerts, three flags
 * derived from its message runs and its initialized integration objects. For runs on the PRO
 * platform with unexpected messages it also computes suggested scenario mappings. It turns
 * not-received and unexpected results into pipe-separated keys, pairs them and drops pairs that
 * the organization's scenario mapping already covers. Results can also be fetched with their
 * payload blob attached.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.PossibleScenarioMapping;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.common.model.testingtool.dto.GetTestRunsByFilterResponse;
import com.garravan.irt.common.model.testingtool.dto.ParsedScenarioMappingDto;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.initialization.TestRunModelInitializationService;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunSearchService {

    private final TestRunDao testRunDao;
    private final AgentDao agentDao;
    private final MessageRunDao messageRunDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AlertSearchService alertSearchService;
    private final TestRunModelInitializationService testRunModelInitializationService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;

    /**
     * Widens the dates to whole days only when both are set, and writes them back into the passed
     * criteria, so the caller sees the changed dates after the call. For example, a start at 14:30
     * becomes 00:00:00.000 of that day and an end at 09:10 becomes 23:59:59.999 of its day. With
     * only one date set, the dates are passed on unchanged.
     */
    public List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria) {
        log.debug("searchByCriteria(TestRunSearchCriteria testRunSearchCriteria): {}", testRunSearchCriteria);
        Date startDate = testRunSearchCriteria.getStartDate();
        Date endDate = testRunSearchCriteria.getEndDate();
        if (startDate != null && endDate != null) {

            startDate = initDate(startDate, 0, 0, 0, 0);
            endDate = initDate(endDate, 23, 59, 59, 999);
            testRunSearchCriteria.setStartDate(startDate);
            testRunSearchCriteria.setEndDate(endDate);
        }
        return testRunDao.searchByCriteria(testRunSearchCriteria, false);
    }

    /**
     * Validates sort column names and wraps parameters before any date handling, then widens the
     * dates as searchByCriteria does. It runs two queries with the same filter, one for the runs
     * and one for the total count, so the count reflects the filter rather than the size of the
     * returned list.
     */
    public GetTestRunsByFilterResponse getTestRunsByFilter(TestRunFilter testRunFilter) {
        log.debug("#getTestRunsByFilter(TestRunFilter testRunFilter): {}", testRunFilter);
        boolean batchMode = false;
        testRunFilter.validateSortEntitiesColumnNames();
        testRunFilter.wrapParams();
        Date startDate = testRunFilter.getStartDate();
        Date endDate = testRunFilter.getEndDate();
        if (startDate != null && endDate != null) {

            startDate = initDate(startDate, 0, 0, 0, 0);
            endDate = initDate(endDate, 23, 59, 59, 999);
            testRunFilter.setStartDate(startDate);
            testRunFilter.setEndDate(endDate);
        }
        List<TestRun> testRuns = testRunDao.selectByFilter(testRunFilter, false);

        int totalCountOfTestRuns = testRunDao.getCountOfTestRunsByFilter(testRunFilter, false);

        return new GetTestRunsByFilterResponse(totalCountOfTestRuns, testRuns);
    }

    public TestRun getByIdWithoutResults(String testRunId, String organizationId) {
        // Defaults to throwing when the run is absent and to non-batch DAO access.
        return getByIdWithoutResults(testRunId, organizationId, true, false);
    }

    /**
     * With throwException false, a missing run yields null instead of an IllegalArgumentException.
     * Each lookup below is scoped to organizationId, and batchMode is passed to the run, alert and
     * message-run queries.
     */
    public TestRun getByIdWithoutResults(String testRunId, String organizationId, boolean throwException, boolean batchMode) {
        log.debug("#getByIdWithoutResults(String testRunId, String organizationId, boolean throwException, boolean batchMode): {}, {}, {}, {}", testRunId, organizationId, throwException, batchMode);
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            if (throwException) {
                throw new IllegalArgumentException(String.format("Test Run with id %s wasn't found!", testRunId));
            } else {
                return null;
            }
        }
        testRun.setTestSystem(agentDao.getByIdAndOrganizationId(testRun.getDeserializedAdditionalData().getTestSystemAgentId(), organizationId));
        // Runs right after the agent is attached, so the returned run carries the stub rather than
        // the agent's stored password.
        Agent.replacePasswordByStub(testRun.getTestSystem());
        // Suggestion failures are caught and only logged, so a failing suggestion step does not
        // stop the run from being returned.
        try {
            if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform()) && testRun.getUnexpectedMessagesCount() > 0) {
                suggestPossibleScenarioMappings(testRunId, organizationId, testRun);
            }
        } catch (Exception e) {
            log.warn("Cannot suggest possible scenario mappings: ", e);
        }

        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setTestRunId(testRunId);
        List<Alert> alerts = alertSearchService.searchAlerts(alertSearchCriteria, batchMode);
        testRun.setAlerts(alerts);
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);

        // Each flag is true if at least one message run matches; with no message runs all three
        // are false.
        boolean hasMessageRunsHavingSentWithErrorStatus = messageRuns.stream()
                .anyMatch(messageRun -> MessageRunStatus.SENT_WITH_ERROR.equals(messageRun.getRunStatus()));

        boolean hasMessageRunsHavingMessageFailedStatus = messageRuns.stream()
                .anyMatch(messageRun -> MessageRunStatus.MESSAGE_FAILED.equals(messageRun.getRunStatus()));

        boolean hasMessageRunsWithAggregation = messageRuns.stream()
                .anyMatch(MessageRun::isAggregation);

        testRun.setHasMessageRunsHavingSentWithErrorStatus(hasMessageRunsHavingSentWithErrorStatus);
        testRun.setHasMessageRunsHavingMessageFailedStatus(hasMessageRunsHavingMessageFailedStatus);
        testRun.setHasMessageRunsWithAggregation(hasMessageRunsWithAggregation);

        // Both initializers take a list, so the single run is wrapped. The test-configuration
        // default below needs them to leave a non-null test integration object.
        testRunModelInitializationService.initTestIntegrationObjects(List.of(testRun), organizationId);
        testRunModelInitializationService.initSenderIntegrationObjectIfRequired(List.of(testRun), organizationId);

        // Gives callers a non-null TestConfiguration even when none is stored.
        if (testRun.getTestIntegrationObject().getTestConfiguration() == null) {
            testRun.getTestIntegrationObject().setTestConfiguration(new IntegrationObject.TestConfiguration());
        }
        return testRun;
    }

    /**
     * Unlike getByIdWithoutResults, returns the bare run with no agent, alerts or flags attached,
     * and always throws on a missing run.
     */
    public TestRun getByIdAndOrganizationId(String testRunId, String organizationId) {
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId);
        if (testRun == null) {
            throw new IllegalArgumentException(String.format("Cannot find Test Run by id %s", testRunId));
        }
        return testRun;
    }

    /**
     * Returns test run result with payload
     *
     * @param id test run result id
     * @return test run result with payload
     */
    public TestRunResult getTestRunResultWithPayloadById(String id) {
        // Looks up the result by id alone, then loads the payload blob scoped to the result's own
        // organization. A missing result, or a result without a payload id, yields null rather
        // than an exception.
        log.debug("#getTestRunResultWithPayloadById(String id): {}", id);
        boolean batchMode = false;
        TestRunResult testRunResult = testRunResultDao.getById(id, false);
        if (testRunResult == null || testRunResult.getPayloadId() == null) {
            return null;
        }
        testRunResult.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), testRunResult.getOrganizationId(), false));
        return testRunResult;
    }

    /**
     * Scopes the result lookup to organizationId, then loads the payload blob by its id alone.
     * Null is returned when the result or its payload id is missing.
     */
    public TestRunResult getTestRunResultWithPayloadByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getTestRunResultWithPayloadByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(id, organizationId, false);
        if (testRunResult == null || testRunResult.getPayloadId() == null) {
            return null;
        }
        testRunResult.setPayloadEntry(blobStoreEntryDao.getById(testRunResult.getPayloadId(), false));
        return testRunResult;
    }

    /**
     * Each DateUtils setter returns a new Date, so the argument is not modified. Fields are set in
     * the JVM default time zone, which decides which calendar day the bounds fall on.
     */
    private Date initDate(Date date, int hours, int minutes, int seconds, int milliseconds) {
        date = DateUtils.setHours(date, hours);
        date = DateUtils.setMinutes(date, minutes);
        date = DateUtils.setSeconds(date, seconds);
        date = DateUtils.setMilliseconds(date, milliseconds);
        return date;
    }

    /**
     * Fills the run's possible scenario mappings from its results; it is called only for PRO runs
     * with unexpected messages.
     */
    private void suggestPossibleScenarioMappings(
            String testRunId,
            String organizationId,
            TestRun testRun
    ) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        // Sets remove duplicate keys, so several results from the same sender and interface give
        // one key.
        Set<String> possibleAgentSystemMappings = new HashSet<>();
        Set<String> possibleTestSystemMappings = new HashSet<>();
        for (TestRunResult testRunResult : testRunResults) {
            Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
            // Not-received results become agent-system keys and unexpected results become
            // test-system keys; any other status is ignored. A key is
            // partyID|componentID|name|namespace with blank parts as empty strings. For example,
            // party P1, component C1, interface If and no namespace give P1|C1|If|, and a null
            // componentID is formatted as the text null.
            if (TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
                possibleAgentSystemMappings.add(String.format(
                        "%s|%s|%s|%s",
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getFrom().getPartyID(), ""),
                        deserializedAdditionalData.getFrom().getComponentID(),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getName(), ""),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getNamespace(), "")
                ));
            } else if (TestRunResultStatus.UNEXPECTED.equals(testRunResult.getResultStatus())) {
                possibleTestSystemMappings.add(String.format(
                        "%s|%s|%s|%s",
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getFrom().getPartyID(), ""),
                        deserializedAdditionalData.getFrom().getComponentID(),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getName(), ""),
                        StringUtils.defaultIfBlank(deserializedAdditionalData.getInterfaceInfo().getNamespace(), "")
                ));
            }
        }
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, false);
        String agentSystemId = testRun.getAgentSystemId();
        String testSystemId = testRun.getTestSystemId();
        Set<PossibleScenarioMapping> possibleScenarioMappings = new HashSet<>();
        // Pairs every agent key with every test key, so two agent keys and three test keys give up
        // to six suggestions. If either set is empty, no suggestion is made and an empty set is
        // stored.
        for (String possibleAgentSystemScenarioMapping : possibleAgentSystemMappings) {
            for (String possibleTestSystemScenarioMapping : possibleTestSystemMappings) {
                PossibleScenarioMapping possibleScenarioMapping = new PossibleScenarioMapping(possibleAgentSystemScenarioMapping, possibleTestSystemScenarioMapping);
                // A pair whose two keys are identical is not suggested.
                if (possibleTestSystemScenarioMapping.equals(possibleAgentSystemScenarioMapping)) {
                    continue;
                }
                // Without a stored scenario mapping for the organization, every non-identical pair
                // is suggested.
                if (scenarioMapping != null) {
                    // A pair is dropped when the mapping already parses an entry for this agent
                    // key between the run's agent system and test system.
                    ParsedScenarioMappingDto parsedScenarioMappingDto = scenarioMapping.getAndParseMapping(agentSystemId, possibleAgentSystemScenarioMapping, testSystemId);
                    if (parsedScenarioMappingDto != null) {
                        continue;
                    } else if (possibleTestSystemScenarioMapping.endsWith("||")) {
                        parsedScenarioMappingDto = scenarioMapping.getAndParseMapping(agentSystemId, possibleAgentSystemScenarioMapping.substring(0, possibleAgentSystemScenarioMapping.length() - 2), testSystemId);
                        if (parsedScenarioMappingDto != null) {
                            continue;
                        }
                    }
                }
                possibleScenarioMappings.add(possibleScenarioMapping);
            }
        }
        // Replaces any earlier suggestions on the run, even with an empty set.
        testRun.setPossibleScenarioMappings(possibleScenarioMappings);
    }
}
