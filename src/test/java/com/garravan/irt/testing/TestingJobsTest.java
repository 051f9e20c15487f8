/*
 * Exercises the testing tool end to end through its HTTP API and several of its services: manual
 * test cases and their messages, anonymization variables, scenario mapping, comparison settings,
 * recording requests, order numbers, scenario preparation, API proxy and topic recording, test
 * runs and test suites. Helpers build fixtures first. newIntegrationObject creates an agent over
 * HTTP and an integration object through EventMeshIntegrationService, and newTestCase adds a
 * baseline test case with one inbound and one outbound message; other helpers write rows straight
 * through JdbcTemplate or the DAOs. Random UUID suffixes keep names distinct between tests that
 * share one database. Asynchronous outcomes are awaited by loops that sleep and re-read the
 * database, the Hazelcast map or an HTTP endpoint.
 */
package com.garravan.irt.testing;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ApiTest;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.agent.AgentManagementService;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesResult;
import com.garravan.irt.testing.eventmesh.application.EventMeshIntegrationService;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.CreateEventMeshIntegrationObjectRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.testcase.creation.ManualTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessageExtendedDto;
import com.garravan.irt.testing.testcase.recording.cpi.CpiRecordingService;
import com.garravan.irt.testing.testcase.recording.dto.StartRecordingRequestEntry;
import com.garravan.irt.testing.testcase.recording.dto.StartRecordingRequestEntryItem;
import com.garravan.irt.testing.testcase.run.TestCaseRunner;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.testing.testsuite.TestSuiteService;
import com.hazelcast.core.HazelcastInstance;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Jobs 20 to 25 of the testing tool: test cases and messages with the integration-object
 * configuration, test data handling, recording, scenario preparation, test runs and test suites.
 * Licence-gated steps are shown refused over HTTP and driven from the service behind the check.
 */
class TestingJobsTest extends ApiTest {

    /**
     * Base URL of the external server named by the inherited STAND_IN and STAND_IN_PORT constants;
     * the tests use it with a fresh RestTemplate to seed that server or to read back what the
     * application changed on it, without going through the application's API.
     */
    private static final String STAND_IN_URL = "http://" + STAND_IN + ":" + STAND_IN_PORT;

    @Autowired
    private EventMeshIntegrationService eventMeshIntegrationService;
    @Autowired
    private ManualTestCaseCreationService manualTestCaseCreationService;
    @Autowired
    private IntegrationObjectSearchService integrationObjectSearchService;
    @Autowired
    private RecordingRequestDao recordingRequestDao;
    @Autowired
    private TestSuiteService testSuiteService;
    @Autowired
    private TestCaseRunner testCaseRunner;
    /**
     * Gives direct access to the map the application writes scenario preparation results into, so
     * tests can read a result by request id without an HTTP call.
     */
    @Autowired
    private HazelcastInstance hazelcastInstance;
    /**
     * Used both for lookups and for inserting rows that no service in these tests creates, such as
     * integration objects for ICOs and API proxies.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private MessageDao messageDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private AgentManagementService agentManagementService;
    @Autowired
    private AgentSearchService agentSearchService;
    @Autowired
    private CpiRecordingService cpiRecordingService;
    /**
     * Holds the cached JMS connection factories that the topic-recording test publishes through
     * once recording has started.
     */
    @Autowired
    private JmsConnectionFactoryProvider jmsConnectionFactoryProvider;

    /**
     * Runs the query on every call rather than caching it; queryForObject throws unless exactly
     * one user row matches, so every helper that needs the organization depends on that single
     * admin row.
     */
    private String organizationId() {
        return jdbcTemplate.queryForObject("SELECT organization_id FROM irt_user WHERE email = 'admin@localhost'", String.class);
    }

    /** A CPI agent and an Event Mesh integration object of its own, optionally with one topic for input and output. */
    private IntegrationObject newIntegrationObject() {
        // Delegates with no topic, so the created object has no input or output subscriptions set
        // by this helper.
        return newIntegrationObject(false);
    }

    /**
     * Each call creates a fresh agent, so integration objects never share an agent between tests.
     */
    private IntegrationObject newIntegrationObject(boolean withTopic) {
        // Example: a UUID starting "3f9a1c2e" gives substring "3f9a1c" and systemId "T3F9A1C",
        // which also names the object "orders-T3F9A1C".
        String systemId = "T" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        // The agent id is read from data.id of the smart-configuration response; if that path is
        // missing, asText yields an empty string and the object below would be created for no
        // known agent.
        String agentId = post("/api/agent-smart-configuration/create",
            Map.of("systemId", systemId, "url", "http://" + STAND_IN + ":" + STAND_IN_PORT, "integrationSuite", true)).path("data").path("id").asText();
        CreateEventMeshIntegrationObjectRequest request = new CreateEventMeshIntegrationObjectRequest();
        request.setName("orders-" + systemId);
        request.setAgentId(agentId);
        // With a topic, the same subscription object is set for input and output, so the topic
        // read back by topic() is also the one the object outputs on.
        if (withTopic) {
            SubscriptionMetadata subscription = new SubscriptionMetadata();
            subscription.setTopicPattern("orders/" + systemId + "/created");
            request.setSubscriptionsMetadataForInput(List.of(subscription));
            request.setSubscriptionsMetadataForOutput(List.of(subscription));
        }
        // Created through the service rather than over HTTP, with the organization from
        // organizationId and "admin" as creator.
        return eventMeshIntegrationService.createEventMeshIntegrationObject(request, organizationId(), "admin");
    }

    /**
     * Reads the first input subscription's topic pattern; both callers pass objects from
     * newIntegrationObject(true), which set exactly one subscription.
     */
    private static String topic(IntegrationObject integrationObject) {
        return integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSubscriptionsMetadataForInput().get(0).getTopicPattern();
    }

    /**
     * Builds a manual baseline test case with two messages whose payloads, dynamic configurations
     * and descriptors sit in three lists kept parallel by index.
     */
    private TestCase newTestCase(IntegrationObject integrationObject) throws Exception {
        CreateTestcasesManuallyRequest request = new CreateTestcasesManuallyRequest();
        request.setIntegrationObjectId(integrationObject.getId());
        request.setTestcaseTitle("order " + UUID.randomUUID());
        request.setNewTemplateTitle("suite " + UUID.randomUUID());
        request.setTestObjectIds(List.of(integrationObject.getId()));
        request.setTestCaseType(TestCaseType.BASELINE);
        List<UploadedMessageExtendedDto> messages = new ArrayList<>();
        List<MultipartFile> payloads = new ArrayList<>();
        List<MultipartFile> dynamicConfigurations = new ArrayList<>();
        // The loop order fixes the numbering: messages.size() + 1 gives the inbound message number
        // 1 and the outbound message number 2, and both join related group 1.
        for (Direction direction : List.of(Direction.INBOUND, Direction.OUTBOUND)) {
            UploadedMessageExtendedDto message = new UploadedMessageExtendedDto();
            message.setNumber(messages.size() + 1);
            message.setDirection(direction);
            message.setRelatedGroupNumber(1);
            message.setModelStepId(direction == Direction.INBOUND ? "StartEvent_1" : "EndEvent_2");
            message.setActivity(direction == Direction.INBOUND ? "StartEvent" : "EndEvent");
            messages.add(message);
            // Payloads differ by direction, e.g. <order id="INBOUND"/> and <order id="OUTBOUND"/>,
            // so the two stored messages can be told apart by content.
            payloads.add(new MockMultipartFile("payload", ("<order id=\"" + direction + "\"/>").getBytes(StandardCharsets.UTF_8)));
            // A null entry keeps dynamicConfigurations the same length as messages and payloads,
            // meaning no dynamic configuration for that message.
            dynamicConfigurations.add(null);
        }
        UserShortInfo user = new UserShortInfo();
        user.setName("admin");
        user.setOrganizationId(organizationId());
        // Takes the first of the returned test cases; the user passed here carries the
        // organization the test case is stored under.
        return manualTestCaseCreationService.createManually(request, messages, payloads, dynamicConfigurations, user).get(0);
    }

    @Test
    void testCaseMessagesAreSearchedAndUpdatedAndTheIntegrationObjectIsConfigured() throws Exception {
        IntegrationObject integrationObject = newIntegrationObject();
        TestCase testCase = newTestCase(integrationObject);

        // The search returns both messages of the test case, one per direction, which the next
        // assertion checks regardless of order.
        JsonNode found = post("/api/message/search", Map.of("testCaseIds", List.of(testCase.getId()))).path("data");
        assertThat(found.findValuesAsText("direction")).containsExactlyInAnyOrder("INBOUND", "OUTBOUND");
        // Which message is first does not matter to the checks that follow, which only depend on
        // its payload.
        String messageId = found.get(0).path("id").asText();
        assertThat(put("/api/message/" + messageId, Map.of("newMessagePayload", "<order id=\"changed\"/>", "stringifiedPayloadChanged", true))
            .path("message").asText()).isEqualTo("Message was successfully updated!");
        assertThat(get("/api/message/" + messageId + "?returnEncodedPayload=false").path("data").path("payloadEntry").path("stringifiedPayload").asText())
            .isEqualTo("<order id=\"changed\"/>");
        // Sending the same payload a second time must be recognised as unchanged, proving the
        // first update was persisted and compared against.
        assertThat(put("/api/message/" + messageId, Map.of("newMessagePayload", "<order id=\"changed\"/>", "stringifiedPayloadChanged", true))
            .path("message").asText()).isEqualTo("No changes were identified.");

        assertThat(put("/api/integration-object/" + integrationObject.getId() + "/test-configuration",
            Map.of("itemIgnoreExpressions", "//timestamp", "headersToSendForciblyExpressions", "SOAPAction")).path("message").asText())
            .isEqualTo("Test configuration is successfully updated");
        assertThat(put("/api/integration-object/" + integrationObject.getId() + "/recording-configuration",
            Map.of("useOnlyFinishingRunSteps", true)).path("message").asText()).isEqualTo("Recording configuration is successfully updated");
        // The object is re-read through the search service so the assertions see stored
        // configuration, not the values sent in the PUT requests.
        IntegrationObject stored = integrationObjectSearchService.getIntegrationObjectById(integrationObject.getId(), organizationId(), true, false);
        assertThat(stored.getTestConfiguration().getHeadersToSendForcibly()).contains("SOAPAction");
        assertThat(stored.getRecordingConfiguration().isUseOnlyFinishingRunSteps()).isTrue();
    }

    @Test
    void anonymizationVariablesScenarioMappingAndComparisonSettingsAreKept() {
        String variable = "customer" + UUID.randomUUID().toString().substring(0, 6);
        // Two variables are posted at once; only the randomly named one is asserted, since city
        // may already exist from earlier runs.
        post("/api/anonymization-variables/from-table", Map.of(variable, "ACME", "city", "Berlin"));
        assertThat(get("/api/anonymization-variables").path("data").path(variable).asText()).isEqualTo("ACME");
        assertThat(post("/api/anonymization-variables/from-table", Map.of(" ", "x")).path("message").asText())
            .isEqualTo("Anonymization variable name must not be blank");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // This multipart request bypasses the JSON helpers, so it logs in itself and sets the
        // bearer token on its own headers.
        headers.setBearerAuth(post("/api/login", Map.of("email", "admin@localhost", "password", "admin")).path("data").path("token").asText());
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a file name, since a ByteArrayResource has none by
        // default and the part would otherwise not be sent as an uploaded file.
        form.add("payload", new ByteArrayResource("Variable,Value\nonlyName\n".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "variables.csv";
            }
        });
        assertThat(restTemplate.exchange("/api/anonymization-variables", HttpMethod.POST, new HttpEntity<>(form, headers), JsonNode.class)
            .getBody().path("message").asText()).isEqualTo("Line 2 of the anonymization variables must have a variable name and a value");

        // The random UUID makes the scenario unique per run; the target scenario is the same
        // string with "2" appended.
        String scenario = "P|C" + UUID.randomUUID() + "|Orders|urn:a";
        post("/api/scenario-mapping/add-new-mappings?agentSystemId=PO1&testSystemId=PO2", Map.of("rows", List.of(
            Map.of("sourceSystemId", "PO1", "sourceScenario", scenario, "targetSystemId", "PO2", "targetScenario", scenario + "2"))));
        assertThat(get("/api/scenario-mapping").path("data").path("rows").findValuesAsText("sourceScenario")).contains(scenario);
        // Row 1 is rejected because its source system and source scenario cells are empty strings.
        assertThat(post("/api/scenario-mapping/from-table", Map.of("rows", List.of(Map.of("sourceSystemId", "", "sourceScenario", "",
            "targetSystemId", "PO2", "targetScenario", "x")))).path("message").asText()).isEqualTo("Row 1 of the scenario mapping has an empty cell");

        String message = "msg-" + UUID.randomUUID();
        // The same settings map is posted three times: to create, to provoke the duplicate check
        // and to recreate after deletion.
        Map<String, Object> settings = Map.of("platform", "PRO", "title", "cmp " + message, "messages", List.of(message, message + "b"),
            "comparisonStrategyType", "XML", "runStepsSelectionStrategy", "INCLUDE_RUN_STEPS");
        post("/api/comparison-settings", settings);
        JsonNode created = null;
        // Finds the created entry by its unique title; if several matched, the last one would be
        // kept.
        for (JsonNode node : get("/api/comparison-settings").path("data")) {
            if (node.path("title").asText().equals("cmp " + message)) {
                created = node;
            }
        }
        assertThat(created.path("messages")).hasSize(2);
        assertThat(post("/api/comparison-settings", settings).path("message").asText()).contains("already exists");
        // Deletion takes a list of ids; the count on comparison_settings then shows no row remains
        // for the first message.
        call(HttpMethod.DELETE, "/api/comparison-settings", List.of(created.path("id").asText()));
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM comparison_settings WHERE message = ?", Integer.class, message)).isZero();
        // Creation succeeds again only because the delete above removed the entry that caused the
        // duplicate error.
        assertThat(post("/api/comparison-settings", settings).path("message").asText()).isEqualTo("Comparison configuration was successfully created");
        assertThat(post("/api/comparison-settings", Map.of("platform", "CPI", "title", "")).path("message").asText()).isEqualTo("Title should not be empty");
    }

    @Test
    void recordingIsRefusedWithoutLicenceAndARecordingRequestIsFoundAndStopped() {
        IntegrationObject integrationObject = newIntegrationObject();
        // The HTTP route refuses to start recording without a licence, so the request below is
        // created directly instead.
        assertThat(post("/api/recording-request", Map.of("recordingRequestModels", List.of(Map.of("agentObjectId", integrationObject.getId(), "newTestingTemplateTitle", "rec " + UUID.randomUUID()))))
            .path("errorType").asText()).isEqualTo("LicenseException");

        RecordingRequest recordingRequest = newRecordingRequest(integrationObject.getAgentId(), integrationObject.getId(), 1);

        assertThat(post("/api/recording-request/search", Map.of("integrationObjectId", integrationObject.getId())).path("data").findValuesAsText("id"))
            .containsExactly(recordingRequest.getId());
        assertThat(get("/api/recording-request/" + recordingRequest.getId()).path("data").path("state").asText()).isEqualTo("STARTED");
        call(HttpMethod.DELETE, "/api/recording-request/stop", List.of(recordingRequest.getId()));
        // Stopping removes the request row entirely rather than changing its state, hence the null
        // lookup.
        assertThat(recordingRequestDao.getById(recordingRequest.getId())).isNull();
        // After stopping, the polling endpoint reports no active polling for the object.
        assertThat(get("/api/polling/active?integrationObjectId=" + integrationObject.getId()).path("data").isNull()).isTrue();
    }

    /** A started recording request as RecordingRequestService stores it after its licence check. */
    private RecordingRequest newRecordingRequest(String agentId, String integrationObjectId, int messageCount) {
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setId(UUID.randomUUID().toString());
        recordingRequest.setOrganizationId(organizationId());
        recordingRequest.setAgentObjectId(integrationObjectId);
        recordingRequest.setState(RecordingStatus.STARTED);
        recordingRequest.setMessageCount(messageCount);
        recordingRequest.setCreationDate(new Date());
        recordingRequest.setCreatedBy("admin");
        // The agent id lives in the additional data, and serializeAdditionalData runs after it is
        // set and before insert so that the stored form includes it.
        recordingRequest.getDeserializedAdditionalData().setAgentId(agentId);
        recordingRequest.serializeAdditionalData();
        recordingRequestDao.insert(recordingRequest, false);
        return recordingRequest;
    }

    @Test
    void orderNumbersOfAGroupWithoutOutboundMessagesWaitUntilAllItsMessagesAreDownloaded() {
        IntegrationObject integrationObject = newIntegrationObject();
        // The order expression //order/@id takes the id attribute of the payload root, so <order
        // id="7"/> should yield order number "7".
        put("/api/integration-object/" + integrationObject.getId() + "/recording-configuration", Map.of("orderExpressions", "//order/@id"));
        RecordingRequest recordingRequest = newRecordingRequest(integrationObject.getAgentId(), integrationObject.getId(), 2);
        String groupId = UUID.randomUUID().toString();
        List<Message> messages = new ArrayList<>();
        // The first message gets a stored payload and the second none, modelling a group with one
        // message still to be downloaded.
        for (String payloadId : new String[] {newPayload("<order id=\"7\"/>"), null}) {
            Message message = new Message();
            message.setId(UUID.randomUUID().toString());
            message.setOrganizationId(organizationId());
            message.setRecordingRequestId(recordingRequest.getId());
            // Both messages share one group id and are inbound only, which is the case of a group
            // without outbound messages.
            message.setGroupId(groupId);
            message.setDirection(Direction.INBOUND);
            message.setObjectType(IntegrationObjectType.EVENT_MESH);
            message.setMessageType(FileType.XML);
            message.setPayloadId(payloadId);
            messageDao.insert(message, false);
            messages.add(message);
        }

        // With the second payload missing, the calculation leaves the first message without an
        // order number.
        post("/api/recording-request/calculate-order-numbers", List.of(recordingRequest.getId()));
        assertThat(messageDao.selectById(messages.get(0).getId()).getOrderNumber()).isNull();

        // Giving the second message a payload completes the group, so the second calculation
        // assigns "7" to the first message.
        messages.get(1).setPayloadId(newPayload("<order id=\"8\"/>"));
        messageDao.update(messages.get(1));
        post("/api/recording-request/calculate-order-numbers", List.of(recordingRequest.getId()));
        assertThat(messageDao.selectById(messages.get(0).getId()).getOrderNumber()).isEqualTo("7");
    }

    /**
     * Stores a payload as a compressed MESSAGE_PAYLOAD blob and returns its id, which messages
     * reference through payloadId.
     */
    private String newPayload(String payload) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setId(UUID.randomUUID().toString());
        entry.setOrganizationId(organizationId());
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        // Compression happens after setPayload so the stored entry holds the compressed form of
        // these bytes.
        entry.compressSuppressingIOException();
        blobStoreEntryDao.insert(entry, false);
        return entry.getId();
    }

    @Test
    void scenarioPreparationReportsItsResultUnderTheRequestId() {
        // An empty list of request entries is rejected before any request id is issued.
        assertThat(post("/api/integration-object/scenario-preparation", List.of()).path("message").asText()).isEqualTo("Request entries must be not empty!");
        String requestId = post("/api/integration-object/scenario-preparation", List.of(Map.of("requestType", "RemoveProModuleRequest",
            "agentId", "unknown-agent", "integrationObjectId", "unknown-object"))).path("data").asText();
        // The map is read right after the POST without waiting, so this case relies on the result
        // for an unknown agent being finished when the response arrives.
        ScenarioPreparationResult result = (ScenarioPreparationResult) hazelcastInstance.getMap("scenarioPreparationResultMap").get(requestId);
        assertThat(result.isFinished()).isTrue();
        assertThat(result.getErrorMessage()).contains("Cannot find Agent by id unknown-agent");
    }

    @Test
    void scenarioPreparationChangesPiModulesAndLoggingAndApiProxyPolicies() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        // One agent hosts three ICOs: A lacks the module, R already has it, and L has logging
        // presented in its model.
        String pi = newAgent("PI" + suffix, Platform.PRO);
        String withoutModule = newIco(pi, "A" + suffix, "localejbs/CallSapAdapter");
        String withModule = newIco(pi, "R" + suffix, "GarravanIrtModule");
        String logged = newIco(pi, "L" + suffix, "localejbs/CallSapAdapter");
        // The logging flag is set on the ICO's data row through its integration object, selecting
        // it for the logging update.
        jdbcTemplate.update("UPDATE pro_integration_object_data SET logging_configuration_presented_in_model = true"
            + " WHERE id = (SELECT pro_object_data_id FROM integration_object WHERE id = ?)", logged);
        String apim = newAgent("AM" + suffix, Platform.API_MANAGEMENT);
        // Orders has only CheckKey, while Stock already carries one of the tool's recording
        // policies, so one proxy gains policies and the other loses them.
        importApiProxy("Orders" + suffix, "CheckKey");
        importApiProxy("Stock" + suffix, "CheckKey", "GarravanReadKVMProperties");
        // Synchronization creates the tracked objects that newApiProxyObject waits for before
        // inserting the integration objects.
        post("/api/ctt/agent/" + apim + "/synchronization?registryTypes=API_MANAGEMENT", null);
        String traced = newApiProxyObject(apim, "Orders" + suffix), untraced = newApiProxyObject(apim, "Stock" + suffix);

        // Five requests of different types go in one call and share one request id and one result.
        String requestId = post("/api/integration-object/scenario-preparation", List.of(
            Map.of("requestType", "AddProModuleRequest", "agentId", pi, "integrationObjectId", withoutModule, "activateChangeList", true),
            Map.of("requestType", "RemoveProModuleRequest", "agentId", pi, "integrationObjectId", withModule, "moduleType", "IRT_MODULE", "activateChangeList", true),
            Map.of("requestType", "UpdateLoggingConfigurationRequest", "agentId", pi, "integrationObjectId", logged, "activateChangeList", true),
            Map.of("requestType", "AddApiProxyPoliciesRequest", "agentId", apim, "integrationObjectId", traced),
            Map.of("requestType", "RemoveApiProxyPoliciesRequest", "agentId", apim, "integrationObjectId", untraced))).path("data").asText();
        ScenarioPreparationResult result = null;
        // Polls at most 150 times 200 ms, about 30 seconds, stopping once a finished result
        // appears.
        for (int attempt = 0; attempt < 150 && (result == null || !result.isFinished()); attempt++) {
            Thread.sleep(200);
            result = (ScenarioPreparationResult) hazelcastInstance.getMap("scenarioPreparationResultMap").get(requestId);
        }
        assertThat(result.getErrorMessage()).isNull();
        // All five objects must be reported as updated, whatever order the requests were processed
        // in.
        assertThat(result.getSuccessfullyUpdatedIntegrationObjectIds()).containsExactlyInAnyOrder(withoutModule, withModule, logged, traced, untraced);
        // S and R are the sender and receiver channels that newIco creates for each ICO.
        for (String channel : List.of("S", "R")) {
            // %1$s is filled with the ICO name; for suffix "3F9A1C" and name "A3F9A1C" the key
            // becomes |BS_A3F9A1C|CC_S_A3F9A1C.
            String read = STAND_IN_URL + "/dir/read/ext?method=PLAIN&TYPE=Channel&KEY=|BS_%1$s|CC_" + channel + "_%1$s";
            assertThat(new RestTemplate().getForObject(read.formatted("A" + suffix), String.class)).contains("GarravanIrtModule");
            assertThat(new RestTemplate().getForObject(read.formatted("R" + suffix), String.class)).doesNotContain("GarravanIrtModule");
        }
        // The key matches the header stored for the L ICO, and containsSubsequence requires the BI
        // entry to come before the AM entry.
        assertThat(new RestTemplate().getForObject(STAND_IN_URL + "/dir/read/ext?method=PLAIN&TYPE=AllInOne&KEY=|BS_L" + suffix + "|SI_Order|urn:orders||", String.class))
            .containsSubsequence("<Logging><Name>BI</Name><Value>1</Value></Logging>", "<Logging><Name>AM</Name><Value>1</Value></Logging>");
        String policies = STAND_IN_URL + "/apiportal/api/1.0/Management.svc/APIProxies('%s')/policies";
        // Orders must now hold its original CheckKey plus the three policies the tool adds for
        // recording.
        assertThat(new RestTemplate().getForObject(policies.formatted("Orders" + suffix), String.class))
            .contains("CheckKey", "GarravanReadKVMProperties", "GarravanPreparePayload", "GarravanSendRequestToRecordMessages");
        // Stock keeps CheckKey but no longer has any policy carrying the tool's prefix.
        assertThat(new RestTemplate().getForObject(policies.formatted("Stock" + suffix), String.class)).contains("CheckKey").doesNotContain("Garravan");
    }

    @Test
    void apiProxyCallsAreRecordedUntilTheRecordingRequestHasItsMessages() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        String apim = newAgent("AR" + suffix, Platform.API_MANAGEMENT);
        importApiProxy("Prices" + suffix);
        post("/api/ctt/agent/" + apim + "/synchronization?registryTypes=API_MANAGEMENT", null);
        String proxy = newApiProxyObject(apim, "Prices" + suffix);
        // A message count of 2 means only two of the three calls below should be recorded before
        // the request finishes.
        RecordingRequest recordingRequest = newRecordingRequest(apim, proxy, 2);

        for (String item : List.of("1", "2", "3")) {
            post("/api/api-proxy/record-messages?integrationObjectId=" + proxy, Map.of("requestHeaders", Map.of("Accept", "application/json"),
                "requestBody", "{\"item\":" + item + "}", "responseHeaders", Map.of(), "responseBody", "{\"price\":" + item + "}"));
            // The pause spaces the calls out so each one reaches the recording before the next.
            Thread.sleep(300);
        }
        String state = "SELECT rec_state FROM recording_request WHERE id = ?";
        // Waits up to 50 times 200 ms, about 10 seconds, for the state column to read FINISHED.
        for (int attempt = 0; attempt < 50 && !"FINISHED".equals(jdbcTemplate.queryForObject(state, String.class, recordingRequest.getId())); attempt++) {
            Thread.sleep(200);
        }
        // Two recorded calls give one inbound request and one outbound response each; the third
        // call adds nothing.
        assertThat(jdbcTemplate.queryForList("SELECT direction FROM message WHERE rec_request_id = ?", String.class, recordingRequest.getId()))
            .containsExactlyInAnyOrder("INBOUND", "OUTBOUND", "INBOUND", "OUTBOUND");
        // Once recording has finished, the proxy's tracing flag in the key-value map reads false.
        assertThat(new RestTemplate().getForObject(STAND_IN_URL + "/apiportal/api/1.0/Management.svc/KeyMapEntryValues(map_name='GarravanTestingToolKVM',name='Prices"
            + suffix + ".tracingEnabled')", JsonNode.class).findValuesAsText("value")).containsExactly("false");
        // A blank id is rejected with a message rather than used to look up an object.
        assertThat(post("/api/api-proxy/record-messages?integrationObjectId= ", Map.of()).path("message").asText()).isEqualTo("integrationObjectId can't be blank");
    }

    /**
     * Builds a proxy bundle in memory holding a descriptor, a default endpoint and one XML entry
     * per policy name, then imports it on the external server.
     */
    private void importApiProxy(String name, String... policies) throws Exception {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // Bytes are read only after the try block closes the zip stream, since closing writes the
        // archive's central directory.
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("APIProxy/" + name + ".xml"));
            zip.write(("<APIProxy><name>" + name + "</name></APIProxy>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("APIProxy/APIProxyEndPoint/default.xml"));
            zip.write("<ProxyEndPoint><name>default</name></ProxyEndPoint>".getBytes(StandardCharsets.UTF_8));
            for (String policy : policies) {
                zip.putNextEntry(new ZipEntry("APIProxy/Policy/" + policy + ".xml"));
                zip.write(("<" + policy + "/>").getBytes(StandardCharsets.UTF_8));
            }
        }
        new RestTemplate().postForObject(STAND_IN_URL + "/apiportal/api/1.0/Transport.svc/APIProxies", bundle.toByteArray(), String.class);
    }

    /** The testing tool's object of a synchronized API proxy (nothing here creates integration objects of API proxies). */
    private String newApiProxyObject(String agentId, String name) throws InterruptedException {
        // The LIKE filter matches only tracked objects whose additional data contains
        // apiProxyArchiveId, so rows from an unfinished synchronization are not taken.
        String synchronizedProxy = "SELECT id FROM tracked_object WHERE agent_id = ? AND name = ? AND additional_data LIKE '%apiProxyArchiveId%'";
        // Waits up to 100 times 200 ms, about 20 seconds; if no row appears, the queryForObject
        // below throws instead of returning.
        for (int attempt = 0; attempt < 100 && jdbcTemplate.queryForList(synchronizedProxy, String.class, agentId, name).isEmpty(); attempt++) {
            Thread.sleep(200);
        }
        String id = UUID.randomUUID().toString();
        // The same random id is used for the data row and the integration object, and the data row
        // points at the tracked proxy through trackedObjectId.
        jdbcTemplate.update("INSERT INTO cpi_integration_object_data (id, organization_id, technical_name, additional_data) VALUES (?, ?, ?, ?)", id, organizationId(), name,
            "{\"trackedObjectId\":\"" + jdbcTemplate.queryForObject(synchronizedProxy, String.class, agentId, name) + "\"}");
        jdbcTemplate.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, hcp_object_data_id) VALUES (?, ?, ?, ?, 'IFLOW', ?)",
            id, organizationId(), agentId, name, id);
        return id;
    }

    /**
     * Builds an agent pointing at the STAND_IN host on the given platform and stores it through
     * the agent management service after prepareAgent.
     */
    private String newAgent(String systemId, Platform platform) {
        Agent agent = new Agent();
        agent.setSystemId(systemId);
        agent.setPlatform(platform);
        agent.setProtocol(Protocol.http);
        agent.setHost(STAND_IN);
        agent.setPort(STAND_IN_PORT);
        agent.setUsername("tester");
        agent.setPassword("secret");
        agentManagementService.insertAgent(agentManagementService.prepareAgent(agent, organizationId(), "admin@localhost", true));
        // The id is read from the agent object passed in; its value is only set if prepareAgent or
        // insertAgent set it on that object.
        return agent.getId();
    }

    /** An ICO on the stand-in's Integration Directory whose sender and receiver channel run the given module, and its integration object. */
    private String newIco(String agentId, String name, String module) {
        // Template for a channel: %1$s is the ICO name, %2$s the S or R prefix, %3$s the direction
        // and %4$s the module name.
        String channel = "<ns:CommunicationChannelCreateRequest xmlns:ns=\"http://sap.com/xi/BASIS\"><CommunicationChannel><CommunicationChannelID><ComponentID>BS_%1$s"
            + "</ComponentID><ChannelID>CC_%2$s_%1$s</ChannelID></CommunicationChannelID><Direction>%3$s</Direction><ModuleProcess><ProcessStep><ModuleName>%4$s</ModuleName>"
            + "<ModuleType>L</ModuleType><ParameterGroupID>0</ParameterGroupID></ProcessStep></ModuleProcess></CommunicationChannel></ns:CommunicationChannelCreateRequest>";
        // The ICO uses only the name, wiring its sender channel CC_S and receiver channel CC_R to
        // component BS_ plus the name.
        String ico = ("<ns:IntegratedConfiguration750CreateRequest xmlns:ns=\"http://sap.com/xi/BASIS\"><IntegratedConfiguration><IntegratedConfigurationID><SenderComponentID>BS_%1$s"
            + "</SenderComponentID><InterfaceName>SI_Order</InterfaceName><InterfaceNamespace>urn:orders</InterfaceNamespace></IntegratedConfigurationID><InboundProcessing>"
            + "<CommunicationChannel><ComponentID>BS_%1$s</ComponentID><ChannelID>CC_S_%1$s</ChannelID></CommunicationChannel></InboundProcessing><OutboundProcessing><Receiver>"
            + "<ComponentID>BS_%1$s</ComponentID></Receiver><CommunicationChannel><ComponentID>BS_%1$s</ComponentID><ChannelID>CC_R_%1$s</ChannelID></CommunicationChannel>"
            + "</OutboundProcessing></IntegratedConfiguration></ns:IntegratedConfiguration750CreateRequest>").formatted(name);
        // Channels are created before the ICO that refers to them.
        for (String request : List.of(channel.formatted(name, "S", "Sender", module), channel.formatted(name, "R", "Receiver", module), ico)) {
            // Each request starts with "<ns:", four characters, so the service name runs to
            // CreateRequest, e.g. CommunicationChannel, giving
            // /CommunicationChannelInService/CommunicationChannelInImplBean.
            String service = request.substring(4, request.indexOf("CreateRequest"));
            new RestTemplate().postForObject(STAND_IN_URL + "/" + service + "InService/" + service + "InImplBean", request, String.class);
        }
        String dataId = UUID.randomUUID().toString(), objectId = UUID.randomUUID().toString();
        // The header has the same form as the key used to read the ICO back,
        // |BS_name|SI_Order|urn:orders||.
        jdbcTemplate.update("INSERT INTO pro_integration_object_data (id, organization_id, title, header) VALUES (?, ?, ?, ?)", dataId, organizationId(), name, "|BS_" + name + "|SI_Order|urn:orders||");
        jdbcTemplate.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, pro_object_data_id) VALUES (?, ?, ?, ?, 'ICO', ?)", objectId, organizationId(), agentId, name, dataId);
        return objectId;
    }

    /** Public API access and Event Mesh messaging (the AMQP broker of the stand-in) for the agent. */
    private void connectEventMesh(String agentId) throws Exception {
        // Public API access is configured first; the response carries the whole agent, which is
        // then edited and sent back.
        JsonNode agent = post("/api/agent-smart-configuration/public-api-configuration", Map.of("agentId", agentId, "apiAccessMode", "API_KEY",
            "apiUrl", STAND_IN_URL, "apiTokenUrl", STAND_IN_URL + "/oauth/token", "apiClientId", "cid", "apiClientSecret", "secret")).path("data");
        // additionalData is held as a JSON string inside the agent, so it is parsed into a tree,
        // extended and written back as text.
        ObjectNode additionalData = (ObjectNode) objectMapper.readTree(agent.path("additionalData").asText());
        additionalData.set("eventMeshMessageClientSettings", objectMapper.valueToTree(List.of(
            Map.of("uri", "amqp://" + STAND_IN + ":5672", "clientId", "em", "clientSecret", "emsecret"))));
        // The complete agent is sent back through PUT with only additionalData replaced.
        assertThat(put("/api/agents", ((ObjectNode) agent).put("additionalData", additionalData.toString())).path("message").asText()).contains("successfully updated");
    }

    @Test
    void eventMeshMessagesAreRecordedAfterTheLicenceCheck() throws Exception {
        IntegrationObject integrationObject = newIntegrationObject(true);
        connectEventMesh(integrationObject.getAgentId());
        // The recording request is inserted directly, since the HTTP route refuses recording
        // without a licence.
        RecordingRequest recordingRequest = newRecordingRequest(integrationObject.getAgentId(), integrationObject.getId(), 2);
        Agent agent = agentSearchService.getById(integrationObject.getAgentId(), organizationId(), false);
        // startRecording receives the request with its integration object loaded, including the
        // subscriptions the topic is read from.
        recordingRequest.setAgentObject(integrationObjectSearchService.getIntegrationObjectById(integrationObject.getId(), organizationId(), true, false));
        StartRecordingRequestEntry start = new StartRecordingRequestEntry(agent);
        start.getStartRecordingRequestEntryItems().add(new StartRecordingRequestEntryItem(recordingRequest));
        cpiRecordingService.startRecording(start, false);

        // The factory is looked up by agent and organization key; it is read after startRecording,
        // which is what the test relies on to populate the cache.
        ConnectionFactory factory = jmsConnectionFactoryProvider.getConnectionFactoryCacheSub().get(JmsConnectionFactoryProvider.createEventMeshKey(agent.getId(), organizationId()));
        try (Connection connection = factory.createConnection(); Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            MessageProducer producer = session.createProducer(session.createTopic(topic(integrationObject)));
            // This first message carries no correlation id, unlike the two sent in the loop.
            producer.send(session.createTextMessage("<order id=\"0\"/>"));
            for (String order : List.of("1", "2")) {
                jakarta.jms.Message message = session.createTextMessage("<order id=\"" + order + "\"/>");
                message.setJMSCorrelationID("order-" + order);
                producer.send(message);
            }
        }
        String state = "SELECT rec_state FROM recording_request WHERE id = ?";
        for (int attempt = 0; attempt < 50 && !"FINISHED".equals(jdbcTemplate.queryForObject(state, String.class, recordingRequest.getId())); attempt++) {
            Thread.sleep(200);
        }
        // the message without a correlation id is not recorded; the two others are the messages the request waits for
        assertThat(jdbcTemplate.queryForList("SELECT direction FROM message WHERE rec_request_id = ?", String.class, recordingRequest.getId()))
            .containsExactly("INBOUND", "INBOUND");
        // Re-reading the state confirms the loop ended on FINISHED rather than by running out of
        // attempts.
        assertThat(jdbcTemplate.queryForObject(state, String.class, recordingRequest.getId())).isEqualTo("FINISHED");
    }

    @Test
    void testCaseRunAfterTheLicenceCheckIsListedWithItsResults() throws Exception {
        IntegrationObject integrationObject = newIntegrationObject(true);
        TestCase testCase = newTestCase(integrationObject);
        connectEventMesh(integrationObject.getAgentId());
        JsonNode messages = post("/api/message/search", Map.of("testCaseIds", List.of(testCase.getId()))).path("data");
        // Picks whichever of the two found messages is inbound and loads it fully through the DAO.
        Message inbound = messageDao.selectById(messages.get(messages.get(0).path("direction").asText().equals("INBOUND") ? 0 : 1).path("id").asText());
        // Storing the object's topic on the inbound message tells the run where to publish it.
        inbound.getDeserializedAdditionalData().setTopicName(topic(integrationObject));
        inbound.serializeAdditionalData();
        messageDao.update(inbound);
        TestCaseRunningContext context = new TestCaseRunningContext(organizationId());
        context.setTestCaseType(TestCaseType.BASELINE);
        // Preparation fills the context before runTestCases; errors collected there are shown if
        // the run count check fails.
        testCaseRunner.prepareTestCaseRunning(context, List.of(testCase.getId()), null, true, false);
        List<String> testRunIds = testCaseRunner.runTestCases(context, "admin", null);
        assertThat(testRunIds).as(context.getErrorMessages().toString()).hasSize(1);

        JsonNode testRun = get("/api/test-run/" + testRunIds.get(0)).path("data");
        assertThat(testRun.path("testCaseId").asText()).isEqualTo(testCase.getId());
        assertThat(post("/api/test-run/search", Map.of("testCaseIds", List.of(testCase.getId()))).path("data").findValuesAsText("id"))
            .contains(testRunIds.get(0));
        // Polling for the run's messages starts only after the run exists, and the loop waits up
        // to about 10 seconds for it to finish.
        String pollingRequestId = post("/api/polling/poll-messages", Map.of("testRunIds", testRunIds)).path("data").path("pollingRequestId").asText();
        for (int attempt = 0; attempt < 50 && !get("/api/polling/result/" + pollingRequestId).path("data").path("finished").asBoolean(); attempt++) {
            Thread.sleep(200);
        }
        assertThat(get("/api/polling/result/" + pollingRequestId).path("data").path("status").asText()).isEqualTo("COMPLETED");
        // The message run is SENT once the inbound message has been published.
        assertThat(jdbcTemplate.queryForObject("SELECT run_status FROM message_run WHERE test_run_id = ?", String.class, testRunIds.get(0))).isEqualTo("SENT");
        String resultStatus = "SELECT result_status FROM test_run_result WHERE test_run_id = ? AND payload_id IS NOT NULL";
        // Results are awaited separately, about 10 seconds at most, since only rows with a payload
        // count as received output.
        for (int attempt = 0; attempt < 50 && jdbcTemplate.queryForList(resultStatus, String.class, testRunIds.get(0)).isEmpty(); attempt++) {
            Thread.sleep(200);
        }
        assertThat(jdbcTemplate.queryForList(resultStatus, String.class, testRunIds.get(0))).containsExactly("RECEIVED");
        // Empty filters on the three filter endpoints must still return arrays under their data
        // fields.
        assertThat(post("/api/test-run/filter", Map.of()).path("data").path("testRuns").isArray()).isTrue();
        assertThat(post("/api/test-run-result/filter", Map.of()).path("data").path("testRunResults").isArray()).isTrue();
        assertThat(post("/api/message-run/filter", Map.of()).path("data").path("messageRuns").isArray()).isTrue();
    }

    @Test
    void testSuiteIsCreatedAndItsRunIsRefusedWithoutLicence() throws Exception {
        TestCase testCase = newTestCase(newIntegrationObject());
        String userId = "admin@localhost";
        CreateOrUpdateTestSuiteRequest suite = new CreateOrUpdateTestSuiteRequest();
        suite.setTitle("nightly " + UUID.randomUUID());
        suite.setTestCaseIds(List.of(testCase.getId()));
        // The suite is created through the service with one test case, which the link-table count
        // confirms.
        String suiteId = testSuiteService.createTestingTemplate(suite, userId, null).getId();
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM testing_template_to_test_case_link WHERE test_template_id = ?", Integer.class, suiteId))
            .isEqualTo(1);

        RunTestSuitesRequest run = new RunTestSuitesRequest();
        // A missing suite id is mixed in so the result must report it as not running as well as
        // refusing the real suite.
        run.setTestingTemplateIds(List.of(suiteId, "missing-suite"));
        RunTestSuitesResult result = testSuiteService.runTestingTemplates(run, userId, false);
        assertThat(result.getNotRunningTemplateIds()).contains("missing-suite");
        assertThat(result.getErrorMessages()).contains("Test suite missing-suite wasn't found");
        // Passing false to the run refuses the existing suite with an error message that mentions
        // the licence.
        assertThat(result.getErrorMessages()).anyMatch(error -> error.contains("licence"));
    }
}
