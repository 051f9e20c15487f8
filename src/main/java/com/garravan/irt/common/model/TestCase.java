/*
 * Models a test case (the recorded or uploaded messages of one integration object that test runs
 * replay) and provides static helpers that fill its display fields after a search. The fill
 * methods first index the loaded objects by id, then group the link rows by test case id, then
 * assign each test case its counts, test objects or test suites. The trimmed variants copy only a
 * few fields from each object before handing them to the full fill methods. As in the other
 * entities, the extra settings are a JSON string that is parsed lazily, cached, and written back
 * by serializeAdditionalData.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.projection.Counter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A test case: recorded (or uploaded) messages of one integration object that test runs replay.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "agentObject", "testObjects", "testSuites", "landscape"})
public class TestCase extends AbstractEntity {
    private String organizationId;
    private String title;
    private String agentObjectId;
    private String landscapeId;
    private TestCaseType testCaseType;
    private ProcessingType processingType;
    private String message;
    private String partner;
    private Date creationDate;
    private String createdBy;
    private boolean hasConfidentialData;
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;
    private IntegrationObject agentObject;
    // Starts empty and stays empty unless fillTestObjects or fillTestObjectsTrimmedDataList sets
    // it.
    private List<IntegrationObject> testObjects = new ArrayList<>();
    // Starts empty and stays empty unless fillTestingTemplates or fillTestSuitesTrimmedDataList
    // sets it.
    private List<TestingTemplate> testSuites = new ArrayList<>();
    private LandscapeShortInfo landscape;
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * @return the title prefixed with the title of the recorded integration object, when loaded
     */
    @JsonIgnore
    public String getEnhancedTitle() {
        // With agent object title "Orders" and title "Smoke" this gives "Orders: Smoke"; when
        // agentObject has not been loaded it gives just "Smoke".
        return agentObject == null ? title : agentObject.getEntityTitle() + ": " + title;
    }

    /**
     * Sets on each test case its number of received inbound messages (counter id = test case id);
     * test cases without a counter get 0.
     */
    public static void fillInboundCount(List<TestCase> testCases, List<Counter> counters) {
        Map<String, Integer> idToCount = Counter.toIdToCountMap(counters);
        // A test case with no counter gets 0, so stale counts are overwritten.
        testCases.forEach(testCase -> testCase.setReceivedInboundCount(idToCount.getOrDefault(testCase.getId(), 0)));
    }

    /**
     * Same as {@link #fillInboundCount} for the received outbound messages.
     */
    public static void fillOutboundCount(List<TestCase> testCases, List<Counter> counters) {
        Map<String, Integer> idToCount = Counter.toIdToCountMap(counters);
        testCases.forEach(testCase -> testCase.setReceivedOutboundCount(idToCount.getOrDefault(testCase.getId(), 0)));
    }

    /**
     * Sets on each test case the integration objects linked to it.
     */
    public static void fillTestObjects(List<TestCase> testCases, List<IntegrationObject> integrationObjects, List<TestObjectToTestCaseLink> links) {
        Map<String, IntegrationObject> idToIntegrationObject = new HashMap<>();
        // When two integration objects share an id, the later one wins.
        integrationObjects.forEach(integrationObject -> idToIntegrationObject.put(integrationObject.getId(), integrationObject));
        Map<String, List<IntegrationObject>> testCaseIdToTestObjects = new HashMap<>();
        for (TestObjectToTestCaseLink link : links) {
            IntegrationObject testObject = idToIntegrationObject.get(link.getTestIntegrationObjectId());
            // Links that point to an integration object absent from the given list are skipped
            // instead of adding null.
            if (testObject != null) {
                // Objects are added in link order, so a link listed twice adds the same object
                // twice.
                testCaseIdToTestObjects.computeIfAbsent(link.getTestCaseId(), key -> new ArrayList<>()).add(testObject);
            }
        }
        // Each test case without links gets its own new empty list, so adding to one never affects
        // another.
        testCases.forEach(testCase -> testCase.setTestObjects(testCaseIdToTestObjects.getOrDefault(testCase.getId(), new ArrayList<>())));
    }

    /**
     * Like {@link #fillTestObjects} but each test object keeps only id, agent id, type and title.
     */
    public static void fillTestObjectsTrimmedDataList(List<TestCase> testCases, List<IntegrationObject> integrationObjects, List<TestObjectToTestCaseLink> links) {
        List<IntegrationObject> trimmedIntegrationObjects = integrationObjects.stream().map(integrationObject -> {
            // The copy also keeps the organization id, and its title is the source object's entity
            // title instead of its raw title field.
            IntegrationObject trimmed = new IntegrationObject(integrationObject.getId());
            trimmed.setAgentId(integrationObject.getAgentId());
            trimmed.setOrganizationId(integrationObject.getOrganizationId());
            trimmed.setObjectType(integrationObject.getObjectType());
            trimmed.setTitle(integrationObject.getEntityTitle());
            return trimmed;
        }).toList();
        // Runs the full linking on the copies, so the test cases never hold references to the
        // original objects.
        fillTestObjects(testCases, trimmedIntegrationObjects, links);
    }
    /**
     * Sets on each test case the testing templates (test suites) that contain it.
     */
    public static void fillTestingTemplates(List<TestCase> testCases, List<TestingTemplate> testingTemplates, List<TestingTemplateToTestCaseLink> links) {
        Map<String, TestingTemplate> idToTestingTemplate = new HashMap<>();
        // When two templates share an id, the later one wins.
        testingTemplates.forEach(testingTemplate -> idToTestingTemplate.put(testingTemplate.getId(), testingTemplate));
        Map<String, List<TestingTemplate>> testCaseIdToTestSuites = new HashMap<>();
        for (TestingTemplateToTestCaseLink link : links) {
            TestingTemplate testingTemplate = idToTestingTemplate.get(link.getTestingTemplateId());
            // Links to templates that were not loaded are skipped.
            if (testingTemplate != null) {
                testCaseIdToTestSuites.computeIfAbsent(link.getTestCaseId(), key -> new ArrayList<>()).add(testingTemplate);
            }
        }
        // Test cases without a matching link get a fresh empty list.
        testCases.forEach(testCase -> testCase.setTestSuites(testCaseIdToTestSuites.getOrDefault(testCase.getId(), new ArrayList<>())));
    }

    /**
     * Like {@link #fillTestingTemplates} but each test suite keeps only id and title.
     */
    public static void fillTestSuitesTrimmedDataList(List<TestCase> testCases, List<TestingTemplate> testingTemplates, List<TestingTemplateToTestCaseLink> links) {
        List<TestingTemplate> trimmedTestingTemplates = testingTemplates.stream().map(testingTemplate -> {
            // Only id and title are copied; every other field stays at the TestingTemplate
            // defaults.
            TestingTemplate trimmed = new TestingTemplate();
            trimmed.setId(testingTemplate.getId());
            trimmed.setTitle(testingTemplate.getTitle());
            return trimmed;
        }).toList();
        fillTestingTemplates(testCases, trimmedTestingTemplates, links);
    }
    
    public AdditionalData getDeserializedAdditionalData() {
        // Parses only on the first call and caches the result until setAdditionalData replaces the
        // string.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache before storing the string keeps the getter from returning data parsed
        // from the old value.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // Parses the current string first when nothing is cached, then writes the cached object
        // back as JSON.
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
        /**
         * The fields of this class are the ones that can appear in the test case's additionalData
         * JSON.
         */
        private SourceOfData sourceOfData;
        private String agentId;
        /**
         * Path of the uploaded archive the test case was created from (manual upload).
         */
        private String sourceArchivePath;
    }
}
