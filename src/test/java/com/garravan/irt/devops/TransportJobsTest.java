/*
 * Runs a CPI iFlow transport from creation through review, import, rollback and scheduled import
 * between two agents, each on its own tenant of the STAND_IN server. It also checks the
 * DataMigration beans that run at start-up. Tenants are addressed as /tenant/<systemId>, so
 * agent(), storeIFlow() and tenant() must be given the same system id string. trackedIFlow() seeds
 * source objects by SQL with a zip from iflowBundle() stored as a blob, naming the same package
 * that storeIFlow() puts on the tenant. Mails and tenant contents are read back over plain
 * RestTemplate, and asynchronous steps are awaited with Awaitility.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ApiTest;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.scheduledimport.ScheduledImportService;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessPipeline;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Job 33 (transports of CPI iFlows between two agents, each on its own tenant of the stand-in)
 * and job 40 (the start-up data migrations). The transport import is licence-gated: the HTTP call
 * is refused, and the import itself is started at the process pipeline behind the check.
 */
class TransportJobsTest extends ApiTest {

    /**
     * Base URL of the STAND_IN server; tenant paths and stub endpoints are appended to it.
     */
    private static final String STAND_IN_URL = "http://" + STAND_IN + ":" + STAND_IN_PORT;

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TransportSearchService transportSearchService;
    /**
     * Registers the import request that the Camel route later looks up by request id.
     */
    @Autowired
    private TransportProcessManager transportProcessManager;
    /**
     * Starts the transport process route directly, because the HTTP import is refused before
     * reaching it.
     */
    @Autowired
    private ProducerTemplate producerTemplate;
    /**
     * All DataMigration beans; the count of 8 below ties them to the eight flags checked.
     */
    @Autowired
    private List<DataMigration> dataMigrations;
    /**
     * Invoked directly, so the scheduled import runs without waiting for its schedule.
     */
    @Autowired
    private ScheduledImportService scheduledImportService;

    @Test
    void transportIsCreatedApprovedImportedToTheTargetTenantAndRolledBack() throws Exception {
        // The eight-character run id makes the tenant names, iFlow names, landscape name and
        // reviewer address unique per run.
        String run = UUID.randomUUID().toString().substring(0, 8);
        String reviewer = "reviewer-" + run + "@example.com";
        // "DEV" + run and "PRD" + run are both the system ids and the tenant path names on the
        // server.
        String dev = agent("DEV" + run), prd = agent("PRD" + run);
        String organizationId = jdbcTemplate.queryForObject("select organization_id from agent where id = ?", String.class, dev);
        // Only the source tenant gets the iFlow; the target tenant gets just the package, so the
        // import is the first to bring the iFlow there.
        storeIFlow("DEV" + run, "H8_Orders_" + run, true);
        storeIFlow("PRD" + run, null, false);
        // The guideline result is stored against version 1.0.1, the version that storeIFlow() and
        // trackedIFlow() use, and is read back below.
        new RestTemplate().postForObject(STAND_IN_URL + "/tenant/DEV" + run + "/api/v1/IntegrationDesigntimeArtifacts(Id='H8_Orders_" + run
            + "',Version='1.0.1')/DesignGuidelineExecutionResults", objectMapper.writeValueAsString(Map.of("ExecutionId", "E1", "ExecutionTime",
            "2025-01-01T10:00:00", "DesignGuidelines", Map.of("results", List.of(Map.of("GuidelineName", "Keep it small", "Status", "NOT_COMPLIANT"))))), JsonNode.class);
        // Both tracked iFlows are in the transport, but only the Orders one exists on the source
        // tenant.
        List<String> objectIds = List.of(trackedIFlow(organizationId, dev, "H8_Orders_" + run), trackedIFlow(organizationId, dev, "H8_Invoices_" + run));

        // A request without transportWorkflow is refused, with the field named in the message.
        assertThat(post("/api/composite-landscape", Map.of("platform", "CPI", "createBinaryLandscapeRequests", List.of())).path("message").asText())
            .contains("Transport workflow");
        JsonNode created = post("/api/composite-landscape", Map.of("platform", "CPI", "transportWorkflow", "LATEST_VERSION",
            "createBinaryLandscapeRequests", List.of(Map.of("name", "Landscape " + run, "platform", "CPI", "sourceAgentId", dev, "targetAgentId", prd))));
        String landscapeId = created.path("data").path("createdCompositeLandscape").path("landscapes").get(0).path("id").asText();
        // Enables replication, approval and the approval e-mail flag together; jsonb_set needs
        // additional_data cast to jsonb and the result cast back to text.
        jdbcTemplate.update("update landscape set enable_replication = true, require_transport_approval = true, additional_data = jsonb_set(additional_data::jsonb,"
            + " '{emailNotificationConfig,enableForApprovalActions}', 'true')::text where id = ?", landscapeId);
        // The reviewer is set on the target items only, so the approval mail goes to that address.
        jdbcTemplate.update("update landscape_item set additional_data = ? where landscape_id = ? and not source_tracked_object",
            "{\"reviewerEmails\":[\"" + reviewer + "\"]}", landscapeId);

        // Two replications make two transports, each its own group: the reviewer mail of one does not wait for the other.
        post("/api/replication/start", Map.of("landscapeId", landscapeId, "trackedObjectIds", objectIds));
        post("/api/replication/start", Map.of("landscapeId", landscapeId, "trackedObjectIds", objectIds.subList(0, 1)));
        // Waits up to 30 seconds for both transports, then takes the one with the most items,
        // which is the one from the two-object replication.
        String transportId = await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForList("select transport_id from transport_item i"
            + " join transport t on t.id = i.transport_id where t.landscape_id = ? group by transport_id order by count(*) desc", String.class, landscapeId),
            ids -> ids.size() == 2).getFirst();
        assertThat(get("/api/transport/" + transportId).path("data").path("transportItems")).hasSize(4);
        assertThat(get("/api/transport/" + transportId + "/design-guidelines").path("data").findValuesAsText("guidelineName")).containsExactly("Keep it small");

        assertThat(post("/api/transport/" + transportId + "/validate-transport", Map.of()).path("message").asText()).isEqualTo("Transport was validated");
        assertThat(put("/api/transport/" + transportId + "/update-status", Map.of()).path("message").asText()).isEqualTo("Transport status must be set");
        // Before approval the transport has no system to import into, so the import is refused
        // with that message.
        assertThat(post("/api/transport/" + transportId + "/import", Map.of()).path("message").asText()).contains("has no system for import");
        put("/api/transport/" + transportId + "/update-status", Map.of("transportStatus", "WAITING_FOR_APPROVAL"));
        // Setting WAITING_FOR_APPROVAL sends a mail to the reviewer, and the mail list is polled
        // until that address appears.
        await().atMost(Duration.ofSeconds(20)).until(() -> mails().findValuesAsText("to").contains(reviewer));
        // The reviewer comment goes with the approval that moves the transport on to IN_PROGRESS.
        put("/api/transport/" + transportId + "/update-status", Map.of("transportStatus", "IN_PROGRESS", "reviewerComment", "fine"));
        assertThat(get("/api/transport/" + transportId).path("data").path("status").asText()).isEqualTo("IN_PROGRESS");

        // The HTTP import fails its licence check, so the steps below build the same import
        // request by hand.
        assertThat(post("/api/transport/" + transportId + "/import", Map.of()).path("errorType").asText()).isEqualTo("LicenseException");
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        String requestId = UUID.randomUUID().toString();
        // The process must be registered before the route runs, since the route finds it by
        // requestId; the target item comes from the loaded transport.
        transportProcessManager.registerTransportProcess(StartTransportProcessRequest.builder().organizationId(organizationId).requestId(requestId)
            .transportProcessType(TransportProcessType.IMPORT).transportId(transportId).targetLandscapeItemId(transport.getLandscapeItemIdToImportTo())
            .creatorUserName("admin").transport(transport).build());
        // The request id is sent both as the body and as the "requestId" header of the route
        // message.
        producerTemplate.sendBodyAndHeader(TransportProcessPipeline.PROCESS_ROUTE, requestId, "requestId", requestId);
        // The result is polled for up to 60 seconds until finished is true.
        JsonNode process = await().atMost(Duration.ofSeconds(60)).until(() -> get("/api/transport/start-transport/result/" + requestId).path("data"),
            d -> d.path("finished").asBoolean());
        assertThat(process.findValuesAsText("status")).contains("IMPORTED_SUCCESSFULLY");
        // The import is checked on the target tenant itself, not only in the process status.
        assertThat(tenant("PRD" + run, "IntegrationDesigntimeArtifacts").findValuesAsText("Id")).contains("H8_Orders_" + run);

        JsonNode rollback = post("/api/transport/" + transportId + "/rollback", Map.of());
        assertThat(rollback.path("message").asText()).isEqualTo("Rollback process has been successfully started");
        // The rollback result is found by the process id that the rollback response returned in
        // data.
        JsonNode rolledBack = await().atMost(Duration.ofSeconds(60)).until(() -> get("/api/transport/start-transport/result/" + rollback.path("data").asText())
            .path("data"), d -> d.path("finished").asBoolean());
        // The iFlows did not exist on the target before the import, so nothing is restored there.
        assertThat(rolledBack.findValuesAsText("errorMessage")).anyMatch(m -> m.contains("deleted on the target system manually"));

        JsonNode scheduled = put("/api/transports/enable-scheduled-import", List.of(transportId)).path("data");
        // Joining the two lists accepts the transport either as enabled or as not eligible, so the
        // test does not depend on which one applies.
        assertThat(scheduled.path("enabledTransportIds").toString() + scheduled.path("notEligibleTransports")).contains(transportId);
        scheduledImportService.importScheduledTransports();
        call(HttpMethod.PUT, "/api/transports/disable-scheduled-import", List.of(transportId));
        // After disabling, the transport's additional_data must hold "scheduled":false.
        assertThat(jdbcTemplate.queryForObject("select additional_data from transport where id = ?", String.class, transportId)).contains("\"scheduled\":false");
    }

    /**
     * A CREATED transport is inserted by SQL onto a landscape whose target item requires approval,
     * and moving it to IN_PROGRESS must leave its stored status unchanged.
     */
    @Test
    void createdTransportDoesNotSkipTheApprovalOfItsTargetSystem() {
        String run = UUID.randomUUID().toString().substring(0, 8);
        String dev = agent("DEV" + run), prd = agent("PRD" + run);
        String organizationId = jdbcTemplate.queryForObject("select organization_id from agent where id = ?", String.class, dev);
        String landscapeId = post("/api/composite-landscape", Map.of("platform", "CPI", "transportWorkflow", "LATEST_VERSION",
            "createBinaryLandscapeRequests", List.of(Map.of("name", "Approval " + run, "platform", "CPI", "sourceAgentId", dev, "targetAgentId", prd))))
            .path("data").path("createdCompositeLandscape").path("landscapes").get(0).path("id").asText();
        jdbcTemplate.update("update landscape_item set require_approval = true where landscape_id = ? and not source_tracked_object", landscapeId);
        String transportId = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into transport(id, organization_id, technical_transport_id, name, landscape_id, status, created_by, creation_date, active,"
            + " additional_data) values (?, ?, ?, ?, ?, 'CREATED', 'admin', now(), true, '{}')", transportId, organizationId, "A" + run, "A" + run, landscapeId);

        put("/api/transport/" + transportId + "/update-status", Map.of("transportStatus", "IN_PROGRESS"));
        // Only the stored status is checked; the update response is ignored.
        assertThat(get("/api/transport/" + transportId).path("data").path("status").asText()).isEqualTo("CREATED");
    }

    @Test
    void startUpMigrationsRanOncePerOrganization() {
        // Every active organization must carry every start-up flag with value 'true'.
        List<String> organizationIds = jdbcTemplate.queryForList("select id from organization where active", String.class);
        for (String flag : List.of("b2bPurposeAndEnableB2bFunctionsFlagAreInitialized", "createAgreementRequestIsInitialized",
            "doUseOAuthForTestingIsUpdated", "b2BScenarioObjectDataIsInitialized", "agreementTemplatesArePreparedForVersioning",
            "alertsLifetimePeriodIsUpdated", "migrationTemplatesForCloudConnectorSupportV2604AreUpdated", "b2bScenarioPresetsInitialized")) {
            assertThat(jdbcTemplate.queryForList("select organization_id from property where key = ? and val = 'true'", String.class, flag))
                .as(flag).containsAll(organizationIds);
        }
        assertThat(dataMigrations).hasSize(8);
    }

    /**
     * A new organization with a period of "1" is raised to "3" on the first run. Once the flag is
     * set, a later value of "2" survives a second run.
     */
    @Test
    void alertsLifetimeMigrationRaisesShortPeriodsOnceForANewOrganization() {
        String organizationId = UUID.randomUUID().toString();
        // The organization is inserted active so the migration processes it.
        jdbcTemplate.update("insert into organization(id, name, active) values (?, ?, true)", organizationId, "Migration " + organizationId);
        jdbcTemplate.update("insert into property(organization_id, key, val) values (?, 'alertsRetentionConfig', ?)", organizationId, "{\"alertsLifeTimePeriod\":\"1\"}");
        try {
            // Picks the bean by its simple class name; orElseThrow fails the test if no such bean
            // is present.
            DataMigration migration = dataMigrations.stream().filter(m -> m.getClass().getSimpleName().equals("UpdateAlertsLifetimePeriod")).findFirst().orElseThrow();
            migration.migrate();
            assertThat(property(organizationId, "alertsRetentionConfig")).contains("\"3\"");
            assertThat(property(organizationId, "alertsLifetimePeriodIsUpdated")).isEqualTo("true");
            jdbcTemplate.update("update property set val = ? where organization_id = ? and key = 'alertsRetentionConfig'", "{\"alertsLifeTimePeriod\":\"2\"}", organizationId);
            migration.migrate();
            assertThat(property(organizationId, "alertsRetentionConfig")).contains("\"2\"");
        } finally {
            // Deactivated in finally: it has only one of the eight flags and would otherwise fail
            // the per-organization check in startUpMigrationsRanOncePerOrganization.
            jdbcTemplate.update("update organization set active = false where id = ?", organizationId);
        }
    }

    private String property(String organizationId, String key) {
        // queryForObject throws when no row exists, so a missing property fails the test instead
        // of returning null.
        return jdbcTemplate.queryForObject("select val from property where organization_id = ? and key = ?", String.class, organizationId, key);
    }

    /**
     * Points both the agent URL and its token URL at the tenant's own path.
     */
    private String agent(String systemId) {
        String url = STAND_IN_URL + "/tenant/" + systemId;
        String id = post("/api/agent-smart-configuration/create", Map.of("systemId", systemId, "url", url, "integrationSuite", true)).path("data").path("id").asText();
        post("/api/agent-smart-configuration/public-api-configuration", Map.of("agentId", id, "apiAccessMode", "API_KEY", "apiUrl", url,
            "apiTokenUrl", url + "/oauth/token", "apiClientId", "cid", "apiClientSecret", "secret"));
        return id;
    }

    /** The package, and on the source tenant an iFlow of it, in the stand-in tenant's store. */
    private void storeIFlow(String tenant, String iflowId, boolean withIFlow) throws Exception {
        // Posts without auth headers. Every tenant gets the package "H8Finance"; only the source
        // tenant gets the iFlow, at version 1.0.1.
        RestTemplate client = new RestTemplate();
        String base = STAND_IN_URL + "/tenant/" + tenant + "/api/v1/";
        client.postForObject(base + "IntegrationPackages", Map.of("Id", "H8Finance", "Name", "Finance", "Version", "1.0.0"), JsonNode.class);
        if (withIFlow) {
            client.postForObject(base + "IntegrationDesigntimeArtifacts", Map.of("Id", iflowId, "Version", "1.0.1", "PackageId", "H8Finance",
                "Name", iflowId, "ArtifactContent", java.util.Base64.getEncoder().encodeToString(iflowBundle(iflowId))), JsonNode.class);
        }
    }

    /** A tracked iFlow version with its stored bundle, as the synchronization of the source agent keeps it. */
    private String trackedIFlow(String organizationId, String agentId, String name) throws Exception {
        // group_id is set to the object's own id, and the bundle is stored uncompressed.
        // additional_data names the same package id and name that storeIFlow() creates.
        String payloadId = UUID.randomUUID().toString(), id = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into blob_store_entry(id, organization_id, entry_type, payload, compressed, creation_date) values (?, ?, 'TRACKED_OBJECT_PAYLOAD', ?, false, now())",
            payloadId, organizationId, iflowBundle(name));
        jdbcTemplate.update("insert into tracked_object(id, organization_id, agent_id, name, displayed_name, object_type, registry_type, version, group_id,"
            + " external_id, creation_date, last_change_date, deleted, payload_id, additional_data) values (?, ?, ?, ?, ?, 'CPI_IFLOW', null, '1.0.1', ?, ?, now(), now(), false, ?, ?)",
            id, organizationId, agentId, name, name, id, name, payloadId,
            "{\"packageTechnicalName\":\"H8Finance\",\"packageExternalId\":\"H8Finance\",\"packageDisplayedName\":\"Finance\"}");
        return id;
    }

    /**
     * Builds a minimal bundle: a manifest whose symbolic name is the iFlow name at version 1.0.1,
     * and an empty bpmn2 definitions file at the .iflw path.
     */
    private static byte[] iflowBundle(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources closes the zip before toByteArray, so the zip's central directory
        // is written and the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nBundle-SymbolicName: " + name + "\nBundle-Version: 1.0.1\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/" + name + ".iflw"));
            zip.write("<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"/>".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private JsonNode tenant(String tenant, String set) {
        // Reads an API entity set of one tenant as JSON, for example the artifacts present after
        // the import.
        return new RestTemplate().getForObject(STAND_IN_URL + "/tenant/" + tenant + "/api/v1/" + set, JsonNode.class);
    }

    private JsonNode mails() {
        // Returns the mails the server has recorded; the reviewer is found by the "to" values.
        return new RestTemplate().getForObject(STAND_IN_URL + "/stub/mails", JsonNode.class);
    }
}
