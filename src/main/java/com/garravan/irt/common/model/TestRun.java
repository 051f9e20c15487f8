/*
 * Models one run of a test case against a test system, with its status, timing, message counts and
 * the results that were loaded for display. fillTestObjects attaches the tested integration object
 * by id, and calcResultsGroupIdIntegerRepresentation numbers result groups for display. Values
 * such as the test system agent id come from the additionalData JSON, which is parsed lazily and
 * cached; setAdditionalData drops the cache and serializeAdditionalData writes changes back.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.common.model.supporttool.Alert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One run of a test case against a test system.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "testIntegrationObject", "testSystem", "testRunResults", "possibleScenarioMappings"})
public class TestRun extends AbstractEntity {
    private String organizationId;
    private String testCaseId;
    private String testingTemplateRunId;
    private String testObjectId;
    private String testObjectTitle;
    private String agentObjectTitle;
    private TestCaseType testCaseType;
    private String message;
    private String partner;
    private TestRunStatus status;
    private Date runDate;
    private String runBy;
    // Boxed Long, so null can mean the duration was never set.
    private Long duration;
    private String agentSystemId;
    private String testSystemId;
    private String idOfAgentToConnect;
    private String systemIdOfAgentToConnect;
    private String excelReportId;
    private TestingReportType reportType;
    private boolean hasConfidentialData;
    private int totalTestedMessagesCount;
    private int notReceivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notReceivedTestRunResultCount;
    private boolean hasMessageRunsHavingSentWithErrorStatus;
    private boolean hasMessageRunsHavingMessageFailedStatus;
    private boolean hasMessageRunsWithAggregation;
    private IntegrationObject testIntegrationObject;
    private Agent testSystem;
    // These collections start empty and are filled only where a caller loads them.
    private List<TestRunResult> testRunResults = new ArrayList<>();
    private Set<PossibleScenarioMapping> possibleScenarioMappings = new HashSet<>();
    private List<Alert> alerts = new ArrayList<>();
    /**
     * Runtime statistics filled by searches, not persisted.
     */
    private transient TestRunStatistics testRunStatistics;
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    @JsonIgnore
    public String getTestSystemAgentId() {
        // The first call parses additionalData, so calling this on a run whose JSON has not been
        // read yet costs one parse.
        return getDeserializedAdditionalData().getTestSystemAgentId();
    }

    @JsonIgnore
    public TestRun getSelf() {
        // Returns the same instance, not a copy.
        return this;
    }

    @JsonIgnore
    public String getEntityTitle() {
        // Uses the stored testObjectTitle, so it does not depend on testIntegrationObject being
        // loaded.
        return testObjectTitle;
    }

    /**
     * Sets on each test run the integration object it tested.
     */
    public static void fillTestObjects(List<TestRun> testRuns, List<IntegrationObject> integrationObjects) {
        Map<String, IntegrationObject> idToIntegrationObject = new HashMap<>();
        // When two integration objects share an id, the later one wins.
        integrationObjects.forEach(integrationObject -> idToIntegrationObject.put(integrationObject.getId(), integrationObject));
        // Runs whose testObjectId has no match get null, which overwrites any object they already
        // held.
        testRuns.forEach(testRun -> testRun.setTestIntegrationObject(idToIntegrationObject.get(testRun.getTestObjectId())));
    }

    /**
     * Numbers the groups of the given results 1, 2, 3... in order of first appearance.
     */
    public static void calcResultsGroupIdIntegerRepresentation(List<TestRunResult> testRunResults) {
        Map<String, Integer> groupIdToInt = new HashMap<>();
        for (TestRunResult testRunResult : testRunResults) {
            // The map size is read before the new key is stored, so groups "a","b","a","c" get 1,
            // 2, 1, 3; a null groupId is a valid HashMap key and gets a number too.
            testRunResult.setGroupIdInt(groupIdToInt.computeIfAbsent(testRunResult.getGroupId(), key -> groupIdToInt.size() + 1));
        }
    }
    
    public AdditionalData getDeserializedAdditionalData() {
        // Parses only on the first call; the cached object is reused until setAdditionalData.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clears the cache before storing the string so the next read parses the new value.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // Parses the current string first when nothing is cached, then writes it back as JSON.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private String testSystemAgentId;
        private Platform testSystemPlatform;
        private IntegrationObject.TestConfiguration usedTestConfiguration;
        private String usedComparisonSettingsId;
        private String testObjectId;
        private String agentObjectId;
        private String idOfAgentToConnect;
        private String urlOfAgentToConnect;
        private String targetIFlowName;
        private String taskId;
        private boolean shouldUseMplCorrelationId;
        private MessageHeaderID targetTestObjectHeader;
        /**
         * Starts as an empty list, so a newly created AdditionalData never holds a null list here.
         */
        private List<SenderMetadata> senderMetadataList = new ArrayList<>();
    }
}
