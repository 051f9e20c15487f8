/*
 * Integration tests for the monitoring endpoints. They call the application over HTTP as the
 * admin, insert rows straight into the database with JdbcTemplate, and register fake tenant,
 * broker-management and PI responses on the server at STAND_IN_URL through STUB. createAgent runs
 * before each test and builds a fresh agent whose names carry a random suffix, so queues, iflows,
 * integrations and consumers from different tests never meet. The insert helpers return generated
 * ids that the test then passes to later endpoint calls. Logic that the HTTP layer keeps behind
 * the monitoring licence is reached by calling the injected jobs and services directly, or by
 * reflection.
 */
package com.garravan.irt.monitoring;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.ApiTest;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.monitoring.jobs.AlertsCleanerJob;
import com.garravan.irt.monitoring.metric.MetricService;
import com.garravan.irt.monitoring.metric.MetricsCleanerJob;
import com.garravan.irt.monitoring.metric.MetricsCollectorJob;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.ConsumerService;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 11, 13 and 16 to 19 of the monitoring area: Event Mesh browsing against the stand-in's AMQP
 * broker, CPI message statistics, alert consumers / rules / notifications, alerts with CPI resend,
 * monitored messages and the scheduled metric jobs. Each test works on its own CPI agent.
 */
class MonitoringJobsTest extends ApiTest {

    /**
     * Absolute base URL of the STAND_IN host. It is used as the agent URL, as the public API URL,
     * and as the target of every STUB call.
     */
    private static final String STAND_IN_URL = "http://" + STAND_IN + ":" + STAND_IN_PORT;
    /**
     * A plain RestTemplate with no root URI, so every call needs an absolute URL. It is kept apart
     * from the inherited restTemplate, which talks to the application under test.
     */
    private static final RestTemplate STUB = new RestTemplate();

    /**
     * Admin credentials that jsonHeaders uses to log in whenever a raw exchange needs its own
     * headers.
     */
    @Value("${irt.initial-admin.email}")
    private String adminEmail;
    @Value("${irt.initial-admin.password}")
    private String adminPassword;
    @Autowired
    private JdbcTemplate jdbc;
    /**
     * Holds the cached JMS connection factories keyed by agent and organization. The Event Mesh
     * tests take the agent's factory from it to send messages straight to the broker.
     */
    @Autowired
    private JmsConnectionFactoryProvider jmsConnectionFactoryProvider;
    @Autowired
    private MetricsCollectorJob metricsCollectorJob;
    @Autowired
    private MetricsCleanerJob metricsCleanerJob;
    @Autowired
    private MetricService metricService;
    @Autowired
    private AlertsCleanerJob alertsCleanerJob;
    @Autowired
    private AlertService alertService;

    /**
     * First eight characters of a random UUID, set anew before each test. For example, "3f2a9c1b"
     * gives systemId "MON3F2A9C1B" and queue "mon.3f2a9c1b".
     */
    private String suffix;
    private String agentId;
    private String systemId;
    /**
     * Read from the created agent. It is needed for the direct inserts and for the Event Mesh
     * cache key.
     */
    private String organizationId;

    /** A CPI agent on the stand-in with public API access, Event Mesh messaging and monitoring. */
    @BeforeEach
    void createAgent() {
        suffix = UUID.randomUUID().toString().substring(0, 8);
        systemId = "MON" + suffix.toUpperCase();
        // The created agent comes back inside the response's data node. Its id and organizationId
        // feed every later call and insert.
        JsonNode agent = post("/api/agent-smart-configuration/create", Map.of("systemId", systemId, "url", STAND_IN_URL, "integrationSuite", true)).path("data");
        agentId = agent.path("id").asText();
        organizationId = agent.path("organizationId").asText();
        // Client id "cid" and secret "secret" are the same pair that stubHeaders sends to the
        // token endpoint.
        JsonNode configured = post("/api/agent-smart-configuration/public-api-configuration", Map.of("agentId", agentId, "apiAccessMode", "API_KEY",
            "apiUrl", STAND_IN_URL, "apiTokenUrl", STAND_IN_URL + "/oauth/token", "apiClientId", "cid", "apiClientSecret", "secret")).path("data");
        // additionalData is a JSON string inside the JSON, so it is parsed, edited as a node and
        // written back as a string. read turns a parse failure into IllegalStateException.
        ObjectNode additionalData = (ObjectNode) read(configured.path("additionalData").asText());
        additionalData.put("monitoringEnabled", true);
        // One Event Mesh client setting, pointing at AMQP port 5672 on the same host. The Event
        // Mesh tests later look up the connection factory cached for this agent.
        additionalData.set("eventMeshMessageClientSettings", objectMapper.valueToTree(List.of(
            Map.of("uri", "amqp://" + STAND_IN + ":5672", "clientId", "em", "clientSecret", "emsecret"))));
        // put replaces the field on the configured node itself and returns that node, so the whole
        // agent is sent back through PUT /api/agents.
        ObjectNode update = ((ObjectNode) configured).put("additionalData", additionalData.toString());
        // Every test relies on this update having stored monitoringEnabled and the Event Mesh
        // settings.
        assertThat(put("/api/agents", update).path("message").asText()).contains("successfully updated");
    }

    @Test
    void eventMeshQueuesAreListedAndPeekedWithoutConsumingMessages() throws Exception {
        // The queue and topic names include the suffix, so messages left over from other tests
        // never show up in the peek.
        String queue = "mon." + suffix;
        String topic = "mon/" + suffix + "/created";
        // Registers the management responses that the queue metadata, subscription and
        // virtual-queue endpoints read. The topic is a single path segment, so its slashes are
        // sent as %2F.
        stub(HttpMethod.PUT, "/hub/rest/api/v1/management/messaging/queues/" + queue, Map.of("accessType", "NON_EXCLUSIVE"));
        stub(HttpMethod.PUT, "/hub/rest/api/v1/management/messaging/queues/" + queue + "/subscriptions/" + topic.replace("/", "%2F"), null);
        // The factory is read from the cache, not built here, so it must already be cached under
        // this agent and organization key after the agent update.
        ConnectionFactory factory = jmsConnectionFactoryProvider.getConnectionFactoryCacheSub().get(JmsConnectionFactoryProvider.createEventMeshKey(agentId, organizationId));
        // Try-with-resources closes the session and then the connection, so both sends are
        // finished before the application peeks the queue.
        try (Connection connection = factory.createConnection(); Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            MessageProducer producer = session.createProducer(session.createQueue(queue));
            producer.send(session.createTextMessage("<order id=\"1\"/>"));
            producer.send(session.createTextMessage("<order id=\"2\"/>"));
        }

        String agentPath = "/api/event-mesh/agents/" + agentId;
        assertThat(call(HttpMethod.GET, agentPath + "/queues/metadata", null).getBody().findValuesAsText("name")).contains(queue);
        assertThat(call(HttpMethod.GET, agentPath + "/subscriptions/metadata", null).getBody().findValuesAsText("topicPattern")).contains(topic);
        assertThat(call(HttpMethod.GET, agentPath + "/virtual-queues", null).getBody().findValuesAsText("name")).contains(topic);
        // The same two messages come back on both rounds, which shows that peeking leaves them on
        // the queue. A consuming read would make the second round return none.
        for (int peek = 0; peek < 2; peek++) {
            JsonNode peeked = post("/api/event-mesh/peek-messages", Map.of("queue", queue, "agentId", agentId));
            assertThat(peeked.path("eventMeshMessages").findValuesAsText("stringBody")).containsExactly("<order id=\"1\"/>", "<order id=\"2\"/>");
            assertThat(peeked.path("infoMessage").asText()).contains("Retrieved 2 items");
        }
        // An unknown agent id is answered with an error message in the body, which the test reads
        // the same way as a successful response.
        assertThat(post("/api/event-mesh/peek-messages", Map.of("queue", queue, "agentId", "unknown")).path("message").asText())
            .isEqualTo("Cannot find agent with id unknown");
    }

    @Test
    void messageStatisticsCountStatusesAndDurationsPerIFlow() {
        // now is captured once, so all three logs and fromDate share one base. The Orders logs
        // last 200 and 600 ms, so their average is (200 + 600) / 2 = 400.
        long now = System.currentTimeMillis();
        String orders = "Orders_" + suffix;
        addMessageLog(orders, "COMPLETED", now - 60_000, 200);
        addMessageLog(orders, "FAILED", now - 50_000, 600);
        addMessageLog("Invoices_" + suffix, "COMPLETED", now - 40_000, 400);
        String statistics = "/api/cpi-message-statistics";
        // fromDate is 120 s back, which covers all three logs, since they start 60, 50 and 40 s
        // back.
        Map<String, Object> request = Map.of("agentId", agentId, "fromDate", new Date(now - 120_000), "iflowNames", List.of(orders, "Invoices_" + suffix));

        // Until the stats config is enabled, the endpoint answers with a message naming the
        // systemId, not the agent id.
        assertThat(post(statistics, request).path("message").asText()).isEqualTo("Message statistics are not enabled for agent " + systemId);
        // A POST with no body switches the statistics config on. The GET on the next line confirms
        // it.
        post(statistics + "/mpl-stats-config/" + agentId, null);
        assertThat(get(statistics + "/mpl-stats-config/" + agentId).path("data").path("enabled").asBoolean()).isTrue();

        JsonNode overview = post(statistics, request).path("data");
        assertThat(overview.path("total").path("messageCount").asInt()).isEqualTo(3);
        // The assertions expect the Orders row at index 0 of the iflows array.
        JsonNode ordersRow = overview.path("iflows").get(0);
        assertThat(ordersRow.path("iflowName").asText()).isEqualTo(orders);
        assertThat(List.of(ordersRow.path("completedCount").asInt(), ordersRow.path("failedCount").asInt(), ordersRow.path("averageDurationMillis").asInt()))
            .containsExactly(1, 1, 400);
        // The exchange uses String.class so the CSV body is read as plain text.
        String csv = restTemplate.exchange(statistics + "/csv-creation", HttpMethod.POST, new HttpEntity<>(request, jsonHeaders()), String.class).getBody();
        // Orders row: name, total 2, completed 1, failed 1. The Total row counts all 3 messages.
        assertThat(csv).contains("\"" + orders + "\",\"2\",\"1\",\"1\"", "\"Total\",\"3\"");
        // A request without fromDate is refused before any statistics are computed.
        assertThat(post(statistics, Map.of("agentId", agentId)).path("message").asText()).isEqualTo("Start date of the statistics period must be set");
    }

    @Test
    void alertingRulesRenderTheirTemplatesAndNotifyThroughMailAndWebhook() {
        // Creating a consumer through the API fails the licence check, which is why insertConsumer
        // writes the row directly.
        assertThat(post("/api/consumer", Map.of("consumerName", "Failures", "agentSystemId", systemId, "active", true)).path("errorType").asText())
            .isEqualTo("LicenseException");
        // A blank name gets a validation message instead of the licence error.
        assertThat(post("/api/consumer", Map.of("consumerName", " ", "agentSystemId", systemId)).path("message").asText())
            .isEqualTo("Consumer name must not be empty");
        String consumerId = insertConsumer();
        // The agent is new, so the only consumer found for its systemId is the one just inserted.
        assertThat(get("/api/consumer/agent-system-id/" + systemId).path("data").findValuesAsText("id")).containsExactly(consumerId);
        assertThat(post("/api/consumer/test-condition", Map.of("condition", "Status eq 'FAILED'", "agentId", agentId)).path("message").asText())
            .isEqualTo("Test request completed successfully");

        // The hook URL carries the suffix, so each test's webhook calls hit their own path on the
        // stub.
        String hookId = createIntegration("Hook " + suffix, "HTTP", Map.of("url", STAND_IN_URL + "/http/hook" + suffix));
        String mail = "ops-" + suffix + "@example.com";
        String mailId = createIntegration("Mail " + suffix, "EMAIL", Map.of("email", mail));
        // The subject and message use ${...} paths into the alert XML. testXml is the
        // application's own CPI_MESSAGE_ALERT example, which the rendered subject shows to carry
        // Send_Orders_To_Partner as its iflow name.
        Map<String, Object> rule = Map.of("consumerId", consumerId, "subject", "Failed ${/alert/scenarioMetadata/integrationFlowName}",
            "message", "Alert on ${/alert/agentSystemId}", "xpath", "/alert[scenarioMetadata/integrationFlowName='Send_Orders_To_Partner']",
            "stepNum", 1, "additionalData", Map.of("webHookAttachmentType", "BASE64_STRING"), "externalIntegrationIds", List.of(hookId, mailId),
            "testXml", get("/api/rule/test-xml-examples/CPI").path("data").path("CPI_MESSAGE_ALERT").asText());
        String ruleId = post("/api/rule", rule).path("data").path("id").asText();
        assertThat(get("/api/rule/" + ruleId).path("data").path("externalIntegrations").findValuesAsText("id")).containsExactlyInAnyOrder(hookId, mailId);

        // Map.of is immutable, so the rule is copied into a HashMap before additionalData is
        // removed for the render test.
        Map<String, Object> ruleForTest = new java.util.HashMap<>(rule);
        ruleForTest.remove("additionalData");
        JsonNode rendered = post("/api/rule/test-rule-message", ruleForTest).path("data");
        assertThat(rendered.path("subject").asText()).isEqualTo("Failed Send_Orders_To_Partner");
        // Each integration test call returns one result entry per matching integration. Exactly
        // one SUCCESS is expected here: the hook for HTTPS and the mail for email.
        assertThat(post("/api/rule/test-https-integration", rule).path("data").findValuesAsText("status")).containsExactly("SUCCESS");
        assertThat(post("/api/rule/test-email-integration", rule).path("data").findValuesAsText("status")).containsExactly("SUCCESS");
        // The stub records the mails it receives. The suffixed address shows the mail went to this
        // rule's integration.
        assertThat(STUB.getForObject(STAND_IN_URL + "/stub/mails", JsonNode.class).findValuesAsText("to")).contains(mail);
    }

    @Test
    void ruleAndIntegrationMistakesAreRefused() {
        String consumerId = insertConsumer();
        // stepNum 1001 is one over the limit of 1000. The xpath asks for status 'none' while
        // testXml has FAILED, so it cannot match.
        Map<String, Object> rule = Map.of("consumerId", consumerId, "subject", "S", "message", "M", "xpath", "/alert[status='none']",
            "stepNum", 1001, "testXml", "<alert><status>FAILED</status></alert>");
        assertThat(post("/api/rule", rule).path("message").asText()).isEqualTo("Step Num should be less or equal to 1000");
        assertThat(post("/api/rule/test-rule-message", rule).path("data").path("errorMessage").asText()).isEqualTo("Test XML doesn't match by /alert[status='none']");
        assertThat(post("/api/external-integration", Map.of("name", "", "integrationType", "HTTP")).path("message").asText())
            .isEqualTo("Integration name must not be empty");
        // check-alerts is licence-gated, unlike the reflective pollCpiAlerts call in a later test.
        assertThat(get("/api/consumer/" + consumerId + "/check-alerts").path("errorType").asText()).isEqualTo("LicenseException");
    }

    @Test
    void failedMessageThatStartedBeforeTheLastAlertEndedIsPolledBehindTheLicence(@Autowired ConsumerService consumerService,
                                                                                 @Autowired ConsumerDao consumerDao, @Autowired AgentDao agentDao) {
        String consumerId = insertConsumer();
        // The earlier alert is dated ten minutes ago and acts as the time of the last alert.
        insertAlert(consumerId, null, "Earlier_" + suffix, null, DateUtils.addMinutes(new Date(), -10));
        // The log starts 15 minutes ago and ends 1 s before now (15 × 60000 − 1000 ms long). So it
        // started before the earlier alert and ended after it, yet it must still be polled.
        addMessageLog("Late_" + suffix, "FAILED", System.currentTimeMillis() - 15 * 60_000, 15 * 60_000 - 1000);
        // what check-alerts polls for a CPI agent once the monitoring licence is valid
        List<Alert> polled = ReflectionTestUtils.invokeMethod(consumerService, "pollCpiAlerts", consumerDao.getById(consumerId), agentDao.getById(agentId));
        assertThat(polled).extracting(alert -> alert.getCpiAlertMetadata().getScenarioMetadata().getIntegrationFlowName()).contains("Late_" + suffix);
    }

    @Test
    void integrationIsDeletedByARequestWithoutContentType() {
        String hookId = createIntegration("Hook " + suffix, "HTTP", Map.of("url", STAND_IN_URL + "/http/hook" + suffix));
        HttpHeaders headers = jsonHeaders();
        // jsonHeaders always sets JSON. Clearing it sends the DELETE with no Content-Type header
        // at all.
        headers.setContentType(null);
        JsonNode deleted = restTemplate.exchange("/api/external-integration/" + hookId, HttpMethod.DELETE, new HttpEntity<>(headers), JsonNode.class).getBody();
        assertThat(deleted.path("message").asText()).isEqualTo("Integration was successfully deleted");
        assertThat(get("/api/external-integration").path("data").findValuesAsText("id")).doesNotContain(hookId);
    }

    @Test
    void ruleOfAnotherOrganizationIsNotDeleted() {
        String ruleId = UUID.randomUUID().toString();
        // The rule belongs to a random organization, not the admin's. The delete must answer
        // not-found, and the count check proves the row is still there.
        jdbc.update("INSERT INTO rule (id, organization_id, subject) VALUES (?, ?, 'S')", ruleId, UUID.randomUUID().toString());
        assertThat(delete("/api/rule/" + ruleId).path("message").asText()).isEqualTo("Cannot find rule with id " + ruleId);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM rule WHERE id = ?", Integer.class, ruleId)).isEqualTo(1);
    }

    @Test
    void eventMeshBytesMessageIsPeekedWithItsText() throws Exception {
        // A separate queue keeps this bytes message apart from the text-message test.
        String queue = "mon.bytes." + suffix;
        ConnectionFactory factory = jmsConnectionFactoryProvider.getConnectionFactoryCacheSub().get(JmsConnectionFactoryProvider.createEventMeshKey(agentId, organizationId));
        try (Connection connection = factory.createConnection(); Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            jakarta.jms.BytesMessage message = session.createBytesMessage();
            // The body is written as raw bytes. The peek has to turn it back into the same text in
            // stringBody.
            message.writeBytes("<order id=\"3\"/>".getBytes());
            session.createProducer(session.createQueue(queue)).send(message);
        }
        assertThat(post("/api/event-mesh/peek-messages", Map.of("queue", queue, "agentId", agentId)).path("eventMeshMessages").findValuesAsText("stringBody"))
            .containsExactly("<order id=\"3\"/>");
    }

    @Test
    void alertsAreSearchedNotifiedHandledAndTheirCpiMessageResent() {
        String consumerId = insertConsumer();
        String hookId = createIntegration("Hook " + suffix, "HTTP", Map.of("url", STAND_IN_URL + "/http/hook" + suffix));
        String ruleId = post("/api/rule", Map.of("consumerId", consumerId, "subject", "S", "message", "M", "xpath", "/alert", "stepNum", 1,
            "additionalData", Map.of("webHookAttachmentType", "BASE64_STRING"), "externalIntegrationIds", List.of(hookId))).path("data").path("id").asText();
        String iflow = "Orders_" + suffix;
        // Records the iflow as a tracked CPI_IFLOW object with an HTTPS sender address carrying
        // the suffix, for the resend of the second alert.
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, name, object_type, group_id, additional_data) VALUES (?, ?, ?, ?, 'CPI_IFLOW', ?, ?)",
            UUID.randomUUID().toString(), organizationId, agentId, iflow, UUID.randomUUID().toString(),
            "{\"senderMetadataList\":[{\"componentType\":\"HTTPS\",\"url\":\"/orders" + suffix + "\"}]}");
        String payloadId = UUID.randomUUID().toString();
        // The payload is stored as a blob. Only the second alert points to it as its restart
        // payload, so the first has nothing to resend.
        jdbc.update("INSERT INTO blob_store_entry (id, organization_id, entry_type, payload, creation_date) VALUES (?, ?, 'MESSAGE_PAYLOAD', ?, now())",
            payloadId, organizationId, "<order id=\"7\"/>".getBytes());
        // The first alert is dated ten years back and the second now. The search lists the newest
        // first, so the order is second, then first.
        String first = insertAlert(consumerId, ruleId, iflow, null, DateUtils.addYears(new Date(), -10));
        String second = insertAlert(consumerId, ruleId, iflow, payloadId, new Date());

        JsonNode found = post("/api/alert/search", Map.of("consumerId", consumerId, "alertTypes", List.of("CPI_MESSAGE_ALERT"), "status", "NEW",
            "countOfObjectsOnPage", 10)).path("data");
        assertThat(found.path("alerts")).extracting(alert -> alert.path("id").asText()).containsExactly(second, first);
        post("/api/alert/send-notifications-manually", List.of(first, second));
        // Both alerts are marked as notified after the manual send.
        assertThat(jdbc.queryForList("SELECT notifications_status FROM alert WHERE consumer_id = ?", String.class, consumerId))
            .containsOnly("NOTIFICATIONS_WERE_SENT");
        put("/api/alert/status", Map.of("alertIds", List.of(first), "alertStatus", "HANDLED"));
        assertThat(get("/api/alert/" + first).path("data").path("status").asText()).isEqualTo("HANDLED");

        JsonNode resent = post("/api/alert/" + second + "/resend-cpi-message", null).path("data");
        assertThat(resent.path("body").asText()).isEqualTo("<order id=\"7\"/>");
        assertThat(resent.path("messageProcessingLogId").asText()).isNotBlank();
        // The first alert has no restart payload, so the resend answers with a custom error
        // message instead of data.
        assertThat(post("/api/alert/" + first + "/resend-cpi-message", null).path("data").path("customErrorMessage").asText())
            .isEqualTo("Alert " + first + " has no restart payload and can't be resent.");
        assertThat(post("/api/alert/search", Map.of("consumerId", "unknown")).path("message").asText()).isEqualTo("Cannot find consumer with id unknown");

        // the service behind the (licence-gated) alerts cleaner; only alerts older than nine years go
        alertService.removeAlertsOlderThan(DateUtils.addYears(new Date(), -9), organizationId);
        assertThat(jdbc.queryForList("SELECT id FROM alert WHERE consumer_id = ?", String.class, consumerId)).containsExactly(second);
    }

    @Test
    void piAlertMessageIsResentAndCancelledByTheKeyOfItsStoredMetadata() {
        // The agent's platform is switched to PRO in the database before the PI message calls.
        jdbc.update("UPDATE agent SET platform = 'PRO' WHERE id = ?", agentId);
        String consumerId = insertConsumer();
        String messageId = "PI" + suffix;
        // The stub holds one PI message in systemError. Resend moves it to success and cancel
        // moves it to canceled, and piMessageStatus reads that back.
        stub(HttpMethod.POST, "/stub/pi/messages", Map.of("messageID", messageId, "status", "systemError"));
        // Two alerts: the first is a message alert with stored message metadata, the second a
        // scenario alert with only a scenario id.
        String[] alerts = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        for (String id : alerts) {
            jdbc.update("INSERT INTO alert (id, organization_id, consumer_id, agent_system_id, alert_type, status, notifications_status, alert_time, group_id)"
                + " VALUES (?, ?, ?, ?, ?, 'NEW', 'NOT_DEFINED', now(), ?)", id, organizationId, consumerId, systemId,
                id.equals(alerts[0]) ? "PRO_MESSAGE_ALERT" : "PRO_SCENARIO_ALERT", id);
        }
        // The message key starts with the message id and continues with backslash-separated parts.
        // Each "\\" in the Java literal is one backslash.
        jdbc.update("INSERT INTO pro_alert_metadata (id, alert_id, message_id, message_key, quality_of_service) VALUES (?, ?, ?, ?, 'EO')",
            UUID.randomUUID().toString(), alerts[0], messageId, messageId + "\\OUTBOUND\\0\\EO\\0\\");
        jdbc.update("INSERT INTO pro_alert_metadata (id, alert_id, scenario_id) VALUES (?, ?, 'SC')", UUID.randomUUID().toString(), alerts[1]);

        assertThat(post("/api/pi-message/resend", Map.of("alertId", alerts[0], "agentId", agentId)).path("message").asText()).isEqualTo("Message was sent again");
        assertThat(piMessageStatus(messageId)).isEqualTo("success");
        assertThat(post("/api/pi-message/cancel", Map.of("alertId", alerts[0], "agentId", agentId)).path("message").asText()).isEqualTo("Message was canceled");
        assertThat(piMessageStatus(messageId)).isEqualTo("canceled");
        // The scenario alert has no message metadata, so the resend is refused with a message
        // naming the alert.
        assertThat(post("/api/pi-message/resend", Map.of("alertId", alerts[1], "agentId", agentId)).path("message").asText())
            .isEqualTo("Alert " + alerts[1] + " doesn't have message metadata and can't be resent.");
        // Without agentId the cancel is refused before the alert is looked up.
        assertThat(post("/api/pi-message/cancel", Map.of("alertId", alerts[0])).path("message").asText()).isEqualTo("Agent Id should not be null");
    }

    private String piMessageStatus(String messageId) {
        // Reads all stub messages and picks the one with a matching messageID. orElseThrow fails
        // the test if the stub no longer holds it.
        return STUB.getForObject(STAND_IN_URL + "/stub/pi/messages", JsonNode.class).findParents("messageID").stream()
            .filter(m -> m.path("messageID").asText().equals(messageId)).findFirst().orElseThrow().path("status").asText();
    }

    @Test
    void scheduledAlertsCleanerStaysBehindTheMonitoringLicence() {
        // The job is enabled only for this run. The finally block switches it off again even if
        // the assertion fails, so other tests do not see it enabled.
        post("/api/properties", Map.of("enableAlertsCleanerTask", "true"));
        try {
            alertsCleanerJob.run(organizationId);
            // The job does not throw. It records the licence failure in its runtime info, and the
            // test reads it from there.
            assertThat(alertsCleanerJob.getRuntimeInfo(organizationId).getLastRunErrorMessage()).contains("no valid monitoring licence");
        } finally {
            post("/api/properties", Map.of("enableAlertsCleanerTask", "false"));
        }
    }

    @Test
    void monitoredIFlowMessagesArePolledWithTheirPayloadAndRunSteps() {
        String iflow = "Orders_" + suffix;
        String objectId = insertIntegrationObject(iflow);
        // Two objects give two monitors, so the poll and the filter cover more than one id.
        String otherObjectId = insertIntegrationObject("Invoices_" + suffix);
        String monitors = "/api/monitoring/integration-object-monitor";
        post(monitors, Map.of("agentId", agentId, "integrationObjectId", objectId));
        post(monitors, Map.of("agentId", agentId, "integrationObjectId", otherObjectId));
        // Adding a monitor for the same object again is refused and does not create a third
        // monitor.
        assertThat(post(monitors, Map.of("agentId", agentId, "integrationObjectId", objectId)).path("message").asText()).endsWith("is already monitored");
        List<String> monitorIds = get(monitors + "/" + agentId).path("data").findValuesAsText("id");
        assertThat(monitorIds).hasSize(2);
        // Sends a payload to the iflow's HTTP endpoint on the stub. Together with the failed log
        // below, the poll has two messages to collect.
        STUB.postForObject(STAND_IN_URL + "/http/" + iflow, new HttpEntity<>("<order id=\"8\"/>", stubHeaders()), String.class);
        addMessageLog(iflow, "FAILED", System.currentTimeMillis() - 30_000, 100);

        post("/api/monitoring/monitored-message/poll-messages", monitorIds);
        post("/api/monitoring/monitored-message/poll-messages", monitorIds);
        // polling runs on a seda route: wait until both polls are through, the second adds nothing
        Map<String, Object> filter = Map.of("integrationObjectMonitorIds", monitorIds, "countOfObjectsOnPage", 10);
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> jdbc.queryForObject(
            "SELECT count(*) FROM integration_object_monitor WHERE id IN (?, ?) AND last_collection_date IS NOT NULL", Integer.class,
            monitorIds.get(0), monitorIds.get(1)) == 2 && post("/api/monitoring/monitored-message/filter", filter).path("data").path("totalCount").asInt() >= 2);
        JsonNode messages = post("/api/monitoring/monitored-message/filter", filter).path("data");
        // Exactly 2 after both polls: the second poll must not duplicate what the first stored.
        assertThat(messages.path("totalCount").asInt()).isEqualTo(2);
        // The entry at index 0 is expected to be the sent message, since it must carry a
        // payloadId.
        JsonNode sent = messages.path("monitoredMessages").get(0);
        assertThat(sent.path("payloadId").asText()).isNotBlank();
        assertThat(get("/api/monitoring/monitored-message/" + sent.path("id").asText() + "/run-steps").path("data").findValuesAsText("activity"))
            .containsExactly("StartEvent", "EndEvent");
        assertThat(get("/api/cpi-message-group/" + systemId + "/" + sent.path("messageId").asText() + "/runs").path("data").findValuesAsText("OverallState"))
            .containsExactly("COMPLETED");
        assertThat(post("/api/monitoring/monitored-message/poll-messages", List.of()).path("message").asText()).isEqualTo("integrationObjectMonitorIds must not be empty");
        // Both monitors watch IFLOW objects, so no module can be added to either.
        assertThat(post(monitors + "/add-modules", monitorIds).path("message").asText()).isEqualTo("None of the monitored objects is a PI/PO scenario that takes modules");
        // Deleting one monitor leaves only the other for the agent.
        delete(monitors + "/" + monitorIds.get(1));
        assertThat(get(monitors + "/" + agentId).path("data").findValuesAsText("id")).hasSize(1);
    }

    @Test
    void runtimeArtifactErrorInformationComesFromTheTenant() {
        String broken = "Broken_" + suffix;
        // Registers a deployed artifact in ERROR state and its error text. The stub helper
        // percent-encodes the quote and the dollar sign in the path.
        stub(HttpMethod.POST, "/api/v1/IntegrationRuntimeArtifacts", Map.of("Id", broken, "Version", "1.0.0", "Type", "INTEGRATION_FLOW", "Status", "ERROR"));
        stub(HttpMethod.PUT, "/api/v1/IntegrationRuntimeArtifacts('" + broken + "')/ErrorInformation/$value", Map.of("parameter", List.of("Unresolved alias " + suffix)));
        assertThat(get("/api/cpi-runtime-artifact/" + systemId + "/CPI_IFLOW/" + broken + "/error-info").path("message").asText()).isEqualTo("Unresolved alias " + suffix);
        // An artifact the stub does not know is reported as not deployed on the agent's systemId.
        assertThat(get("/api/cpi-runtime-artifact/" + systemId + "/CPI_IFLOW/Missing_" + suffix + "/error-info").path("message").asText())
            .isEqualTo("Artifact Missing_" + suffix + " is not deployed on " + systemId);
    }

    @Test
    void scheduledMetricJobsCollectForMonitoredAgentsAndDropOldMetrics() {
        // Gives the collector a failed message log to count for this agent.
        addMessageLog("Orders_" + suffix, "FAILED", System.currentTimeMillis() - 30_000, 100);
        metricsCollectorJob.collectMetrics(organizationId);
        List<MetricSpec> specs = metricService.getMetricSpecsByAgentId(agentId, organizationId);
        assertThat(specs).extracting(spec -> spec.getMetricType().name()).contains("CPI_AVAILABILITY", "PROCESSED_MESSAGES", "FAILED_MESSAGES", "CPU_USAGE", "JMS_CAPACITY_USAGE");
        // The collector stores at least one metric row per spec of the agent.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM metric WHERE agent_id = ?", Integer.class, agentId)).isGreaterThanOrEqualTo(specs.size());

        String oldMetric = UUID.randomUUID().toString();
        // collected_at is LIFETIME_PERIOD_VALUE + 1 days back, one day past the lifetime. With a
        // lifetime of 30 it would be 31 days ago.
        jdbc.update("INSERT INTO metric (id, organization_id, agent_id, metric_spec_id, collected_at, metric_value) VALUES (?, ?, ?, ?, ?, 1)",
            oldMetric, organizationId, agentId, specs.getFirst().getId(), DateUtils.addDays(new Date(), -MetricsCleanerJob.LIFETIME_PERIOD_VALUE - 1));
        metricsCleanerJob.cleanMetrics(organizationId);
        // Only the old row goes. The freshly collected metrics stay, so the list is not empty.
        assertThat(jdbc.queryForList("SELECT id FROM metric WHERE agent_id = ?", String.class, agentId)).doesNotContain(oldMetric).isNotEmpty();
    }

    /**
     * Writes an active consumer straight to the table, going past the licence-gated create
     * endpoint. Returns its new id.
     */
    private String insertConsumer() {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO consumer (id, organization_id, agent_id, name, active, creation_date) VALUES (?, ?, ?, ?, true, now())",
            id, organizationId, agentId, "Consumer " + suffix);
        return id;
    }

    /**
     * Inserts a NEW CPI_MESSAGE_ALERT plus its CPI metadata and returns the alert id. The alert is
     * its own group, its additional data names the agent, and it is restartable only when
     * restartPayloadId is not null.
     */
    private String insertAlert(String consumerId, String ruleId, String iflow, String restartPayloadId, Date alertTime) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO alert (id, organization_id, consumer_id, rule_id, agent_system_id, alert_type, status, notifications_status, alert_time,"
                + " group_id, additional_data) VALUES (?, ?, ?, ?, ?, 'CPI_MESSAGE_ALERT', 'NEW', 'NOT_DEFINED', ?, ?, ?)",
            id, organizationId, consumerId, ruleId, systemId, alertTime, id, "{\"agentId\":\"" + agentId + "\"}");
        jdbc.update("INSERT INTO cpi_alert_metadata (id, alert_id, integration_flow_name, message_id, status, restartable, restart_payload_attachment_id)"
            + " VALUES (?, ?, ?, ?, 'FAILED', ?, ?)", UUID.randomUUID().toString(), id, iflow, "MPL" + id, restartPayloadId != null, restartPayloadId);
        return id;
    }

    /**
     * Inserts the data row first and then the integration object that points to it through
     * hcp_object_data_id. Returns the object's id.
     */
    private String insertIntegrationObject(String iflow) {
        String dataId = UUID.randomUUID().toString();
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO cpi_integration_object_data (id, organization_id, technical_name, displayed_name) VALUES (?, ?, ?, ?)", dataId, organizationId, iflow, iflow);
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, hcp_object_data_id) VALUES (?, ?, ?, ?, 'IFLOW', ?)",
            id, organizationId, agentId, iflow, dataId);
        return id;
    }

    /**
     * Looks up the new integration's id by name afterwards rather than reading it from the create
     * response. Names carry the suffix, so the match is unique, and orElseThrow fails the test if
     * it is missing.
     */
    private String createIntegration(String name, String type, Map<String, String> data) {
        post("/api/external-integration", Map.of("name", name, "integrationType", type, "additionalData", objectMapper.valueToTree(data).toString()));
        return get("/api/external-integration").path("data").findParents("name").stream()
            .filter(integration -> integration.path("name").asText().equals(name)).findFirst().orElseThrow().path("id").asText();
    }

    /**
     * Registers one message processing log on the stub with a random MessageGuid. LogStart and
     * LogEnd are milliseconds in /Date(...)/ form, with the end at start + duration.
     */
    private void addMessageLog(String iflow, String status, long start, long duration) {
        stub(HttpMethod.POST, "/api/v1/MessageProcessingLogs", Map.of("MessageGuid", "MPL" + UUID.randomUUID(), "IntegrationFlowName", iflow,
            "Status", status, "LogLevel", "INFO", "LogStart", "/Date(" + start + ")/", "LogEnd", "/Date(" + (start + duration) + ")/"));
    }

    private void stub(HttpMethod method, String path, Object body) {
        // Builds the URI directly, so RestTemplate applies no template expansion or encoding. The
        // quote and dollar sign are encoded by hand as %27 and %24.
        STUB.exchange(java.net.URI.create(STAND_IN_URL + path.replace("'", "%27").replace("$", "%24")), method, new HttpEntity<>(body, stubHeaders()), String.class);
    }

    /**
     * Fetches a fresh client-credentials token from the stub on every call, using basic auth with
     * cid/secret, and returns JSON headers carrying it.
     */
    private HttpHeaders stubHeaders() {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        HttpHeaders tokenHeaders = new HttpHeaders();
        tokenHeaders.setBasicAuth("cid", "secret");
        tokenHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        JsonNode token = STUB.postForObject(STAND_IN_URL + "/oauth/token", new HttpEntity<>(form, tokenHeaders), JsonNode.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token.path("access_token").asText());
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * Logs in as the admin on every call and returns JSON headers with the new bearer token, for
     * raw restTemplate exchanges.
     */
    private HttpHeaders jsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(restTemplate.postForObject("/api/login", Map.of("email", adminEmail, "password", adminPassword), JsonNode.class)
            .path("data").path("token").asText());
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * Parses JSON with the shared objectMapper and rethrows any failure as IllegalStateException,
     * so callers need no checked exception.
     */
    private JsonNode read(String json) {
        try {
            return objectMapper.readTree(json);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
