/*
 * For each agent, runs a login test at once and, when dual-stack recording is enabled, starts a
 * virtual thread that runs the ping test and then the polling test. Every agent gets a fresh group
 * id that tags its tests. The background tests are put unfinished into a shared Hazelcast map and
 * written back one by one as each ends; getJmsReceivingMessageTestConfigurationResult reads them
 * by group id. Entries expire one hour after their last write, after which a read for that group
 * returns nothing.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.client.LoginHttpClient;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Tests the connection settings of PI/PO agents. The login to the PI/PO system is tested at once;
 * for dual-stack systems the RFC ping and the message receiving (polling) test run in the
 * background, and their results are kept in a Hazelcast map under the run's group id until the
 * client reads them through {@link #getJmsReceivingMessageTestConfigurationResult(List)}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProConfigurationTester {

    /**
     * Map name shared by all nodes; each entry maps a group id to the background tests of that
     * run.
     */
    static final String RESULTS_MAP = "proConfigurationTestResults";
    private static final long RESULT_LIFETIME_HOURS = 1;

    private static final String LOGIN_TITLE = "Login to PI/PO system";
    private static final String DUAL_STACK_PING_TITLE = "Dual stack RFC connection";
    private static final String MESSAGE_RECEIVING_TITLE = "Message receiving";

    private final LoginHttpClient loginHttpClient;
    private final DualStackTester dualStackTester;
    private final HazelcastInstance hazelcastInstance;

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        TestConfigurationResultV1 result = new TestConfigurationResultV1();
        for (Agent agent : agents) {
            String groupId = UUID.randomUUID().toString();
            List<TestConfigurationResultV1.Test> tests = new ArrayList<>();
            // The login test runs in the caller's thread, so its status is final in the returned
            // entry.
            TestConfigurationResultV1.Test loginTest = newTest(1, LOGIN_TITLE, groupId);
            tests.add(loginTest);
            runTest(loginTest, () -> loginHttpClient.login(agent));

            if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
                TestConfigurationResultV1.Test pingTest = newTest(2, DUAL_STACK_PING_TITLE, groupId);
                TestConfigurationResultV1.Test receivingTest = newTest(3, MESSAGE_RECEIVING_TITLE, groupId);
                tests.add(pingTest);
                tests.add(receivingTest);
                // The unfinished tests are stored before the thread starts, so a read right after
                // this call already finds them, with ids 2 and 3.
                getResults().put(groupId, new ArrayList<>(List.of(pingTest, receivingTest)), RESULT_LIFETIME_HOURS, TimeUnit.HOURS);
                // The thread changes its own Test objects, while the map holds serialized copies,
                // so storeResult must write each one back; polling starts only after the ping has
                // ended, whatever its outcome.
                Thread.ofVirtual().name("pro-configuration-test-" + groupId).start(() -> {
                    runTest(pingTest, () -> dualStackTester.testDualStackPing(agent));
                    storeResult(groupId, pingTest);
                    runTest(receivingTest, () -> dualStackTester.testDualStackPolling(agent));
                    storeResult(groupId, receivingTest);
                });
            }
            // The entry includes the dual-stack tests in their state at return time, usually not
            // yet finished; their final state is read later through the map.
            result.getEntries().add(new TestConfigurationResultV1.SystemEntry(agent.getSystemId(), groupId, tests));
        }
        return result;
    }

    /**
     * @return the current state of the background tests of the given test runs
     */
    public List<TestConfigurationResultV1.Test> getJmsReceivingMessageTestConfigurationResult(List<String> groupIds) {
        List<TestConfigurationResultV1.Test> tests = new ArrayList<>();
        for (String groupId : groupIds) {
            // Unknown or expired group ids are skipped, so the result can hold fewer tests than
            // were requested.
            List<TestConfigurationResultV1.Test> stored = getResults().get(groupId);
            if (stored != null) {
                tests.addAll(stored);
            }
        }
        return tests;
    }

    private void storeResult(String groupId, TestConfigurationResultV1.Test test) {
        IMap<String, List<TestConfigurationResultV1.Test>> results = getResults();
        // The per-key lock makes the read, change and write of one group's entry atomic against
        // any other writer of the same key, on any node.
        results.lock(groupId);
        try {
            List<TestConfigurationResultV1.Test> stored = results.get(groupId);
            // If the entry has expired, it is created again holding just this test.
            if (stored == null) {
                stored = new ArrayList<>();
            }
            // The earlier copy with the same id is removed, so each test appears once.
            stored.removeIf(existing -> existing.getId() == test.getId());
            stored.add(test);
            // Each put starts the one-hour lifetime again.
            results.put(groupId, stored, RESULT_LIFETIME_HOURS, TimeUnit.HOURS);
        } finally {
            results.unlock(groupId);
        }
    }

    /**
     * Catches every Exception: a failure becomes ERROR with the title and root cause message, e.g.
     * 'Login to PI/PO system failed: ' followed by the cause; finished is set in every case.
     */
    private static void runTest(TestConfigurationResultV1.Test test, ThrowingRunnable action) {
        try {
            action.run();
            test.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            log.debug("PI/PO configuration test '{}' failed", test.getTitle(), ex);
            test.setStatus(TestConfigurationResultV1.Status.ERROR);
            test.setErrorMsg("%s failed: %s".formatted(test.getTitle(), ExceptionUtils.getRootCauseMessage(ex)));
        } finally {
            test.setFinished(true);
        }
    }

    private static TestConfigurationResultV1.Test newTest(int id, String title, String groupId) {
        TestConfigurationResultV1.Test test = TestConfigurationResultV1.Test.create(id, title);
        test.setTestConfigurationRunId(groupId);
        return test;
    }

    private IMap<String, List<TestConfigurationResultV1.Test>> getResults() {
        return hazelcastInstance.getMap(RESULTS_MAP);
    }

    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
