/*
 * Mutable state shared while test cases are prepared and run for one organization. It holds
 * lookups of test cases, integration objects and agents by id, per-test-case object id lists, and
 * sender channel ids keyed by test case and object id. It also carries run options and the
 * collected errors and warnings. The hand-written getters create collections lazily, so callers
 * can add to them without null checks; Lombok supplies the remaining getters and setters.
 */
package com.garravan.irt.testing.testcase.run.model;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.tuple.Pair;

@Getter
@Setter
public class TestCaseRunningContext {

    /**
     * Final and set only by the constructor, so Lombok generates no setter for it.
     */
    private final String organizationId;
    private TestCaseType testCaseType;

    private Map<String, TestCase> testCaseMap;
    private Map<String, IntegrationObject> integrationObjectMap;
    private Map<String, Agent> agentMap;
    private Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMap;
    /**
     * Keyed by a (test case id, test integration object id) pair, so one object can map to
     * different channels in different test cases.
     */
    private Map<Pair<String, String>, CommunicationChannelID> testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap;
    /**
     * Has only a Lombok getter, unlike the maps above, so it returns null until set.
     */
    private Map<String, Map<String, List<String>>> testingTemplateIdToTestCaseIdToTestObjectIdsMap;

    private List<String> testCaseIdsWhichShouldBeRun;

    private TestingTemplate linkedTestingTemplate;
    private TestingTemplateRun linkedTestingTemplateRun;

    /**
     * These defaults match RerunTestCaseRequest: channel updates are off and change-list
     * activation is on.
     */
    private boolean updateChannelsWithPassword = false;
    private boolean activateChangeList = true;
    private List<String> integrationObjectIdsWithPassword;

    private boolean fatalErrorExists;
    private List<String> errorMessages;
    private List<String> warningMessages;

    public TestCaseRunningContext(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Each lazy getter stores the new collection in its field, so later calls return the same
     * instance and additions made through it persist.
     */
    public Map<String, TestCase> getTestCaseMap() {
        if (testCaseMap == null) {
            testCaseMap = new HashMap<>();
        }
        return testCaseMap;
    }

    public Map<String, IntegrationObject> getIntegrationObjectMap() {
        if (integrationObjectMap == null) {
            integrationObjectMap = new HashMap<>();
        }
        return integrationObjectMap;
    }

    public Map<String, Agent> getAgentMap() {
        if (agentMap == null) {
            agentMap = new HashMap<>();
        }
        return agentMap;
    }

    public Map<String, List<String>> getTestCaseIdToTestIntegrationObjectIdsMap() {
        if (testCaseIdToTestIntegrationObjectIdsMap == null) {
            testCaseIdToTestIntegrationObjectIdsMap = new HashMap<>();
        }
        return testCaseIdToTestIntegrationObjectIdsMap;
    }

    public Map<Pair<String, String>, CommunicationChannelID> getTestCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap() {
        if (testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap == null) {
            testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap = new HashMap<>();
        }
        return testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap;
    }

    public List<String> getErrorMessages() {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        return errorMessages;
    }

    public List<String> getWarningMessages() {
        if (warningMessages == null) {
            warningMessages = new ArrayList<>();
        }
        return warningMessages;
    }
}
