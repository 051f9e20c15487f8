/*
 * Integration tests that drive the application's REST API against a tenant served at BASE. They
 * set up packages, artifacts and integrated configurations directly on that server with its own
 * OAuth token, trigger synchronization and jobs through the application, and check the results
 * through the API, the database via JdbcTemplate, downloaded workbooks and a local Git repository.
 * Most tests share one synchronized CPI agent, built lazily by syncedAgent and kept in static
 * fields, so they pick their own objects by the run's suffix. Background work is waited on with
 * await, which polls every half second for up to a minute and then returns the last value for the
 * assertion to judge.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.ApiTest;
import com.garravan.irt.changetracking.scenariodocumentation.dto.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.changetracking.synchronization.execution.git.TrackedObjectsGitSynchronizationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Change tracking jobs 6 to 10, 12 and 39: synchronization of a CPI tenant of the stand-in into
 * tracked objects, tags (by hand, by tagging rules and from CSV), Partner Directory parameters,
 * security content, API-to-iFlow transformation, the PI operation mapping usage report and the
 * scenario documentation.
 */
class ChangeTrackingJobsTest extends ApiTest {

    /**
     * The tests talk to this server directly with plain RestTemplates, and the agents point at it
     * as their tenant and public API.
     */
    private static final String BASE = "http://" + STAND_IN + ":" + STAND_IN_PORT;

    /** One synchronized CPI agent per test run: its id and the suffix of its stand-in names. */
    private static String agentId;
    /**
     * Static because JUnit creates a new test instance per method; the agent and suffix of the
     * first test that needs them are kept for the rest of the run. Every object name gets the
     * suffix, so repeated runs against the same server don't collide.
     */
    private static String suffix;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private ScenarioDocumentationService scenarioDocumentationService;

    @Test
    void synchronizationTracksPackagesAndIFlowsOfTheTenant() {
        String agent = syncedAgent();
        // Searching by the run's suffix must return only names that contain it, among them both
        // iFlows of the shared package.
        JsonNode flows = post("/api/ctt/agent/" + agent + "/tracked-objects/search", Map.of("NAME", suffix, "trackedObjectTypes", List.of("CPI_IFLOW")))
            .path("data");
        assertThat(names(flows)).contains("FlowA" + suffix, "FlowB" + suffix).allMatch(name -> name.contains(suffix));
        assertThat(get("/api/ctt/tracked-object/" + flows.get(0).path("id").asText()).path("data").path("agentId").asText()).isEqualTo(agent);
        assertThat(names(post("/api/ctt/agent/" + agent + "/tracked-objects/search", Map.of("trackedObjectTypes", List.of("PACKAGE"))).path("data")))
            .contains("Fin" + suffix);
        assertThat(get("/api/ctt/agent/" + agent + "/synchronization").has("data")).isTrue();
        // A random id stands for an object that does not exist, which must give a "wasn't found"
        // message.
        assertThat(get("/api/ctt/tracked-object/" + UUID.randomUUID()).path("message").asText()).contains("wasn't found");
    }

    @Test
    void resynchronizationKeepsTheConfigurationsOfLiveIFlowsAndDropsThoseOfDeletedOnes() {
        // Adds two more iFlows: C is later changed to version 1.0.1 and D is deleted, with one
        // resynchronization before those changes and one after.
        String agent = syncedAgent();
        String changed = "FlowC" + suffix;
        String deleted = "FlowD" + suffix;
        String artifacts = BASE + "/api/v1/IntegrationDesigntimeArtifacts";
        for (String id : List.of(changed, deleted)) {
            new RestTemplate().postForObject(artifacts, new HttpEntity<>(Map.of("Id", id, "Name", id, "Version", "1.0.0", "PackageId", "Fin" + suffix,
                "ArtifactContent", Base64.getEncoder().encodeToString(bundle(id, "IntegrationFlow"))), standInHeaders()), String.class);
        }
        // This first resynchronization waits until D is tracked and not deleted, so its
        // configuration exists before D is removed.
        resync(agent, deleted, false);
        new RestTemplate().put(artifacts + "(Id='" + changed + "',Version='1.0.0')", new HttpEntity<>(Map.of("Version", "1.0.1",
            "ArtifactContent", Base64.getEncoder().encodeToString(bundle(changed + "_v2", "IntegrationFlow"))), standInHeaders()));
        new RestTemplate().exchange(artifacts + "(Id='" + deleted + "',Version='1.0.0')", HttpMethod.DELETE, new HttpEntity<>(standInHeaders()), String.class);
        resync(agent, deleted, true);
        // After the second run, the configurations of FlowA and C are live, while D's is flagged
        // deleted.
        assertThat(jdbc.queryForList("select name, deleted from tracked_object where agent_id = ? and object_type = 'CPI_IFLOW_CONFIGURATION'", agent))
            .contains(Map.of("name", "FlowA" + suffix, "deleted", false), Map.of("name", changed, "deleted", false), Map.of("name", deleted, "deleted", true));
        // C's revision-1 row must still be linked to exactly one configuration that is not
        // deleted.
        assertThat(jdbc.queryForObject("select count(*) from tracked_object f join tracked_object_to_tracked_object_link l on l.parent_object_id = f.id"
            + " join tracked_object c on c.id = l.child_object_id where f.name = ? and f.revision = 1 and c.object_type = 'CPI_IFLOW_CONFIGURATION'"
            + " and not c.deleted", Integer.class, changed)).isEqualTo(1);
    }

    /**
     * Synchronizes the agent again once no run is going on (a request during a run joins it) and waits until the run is over and
     * the iFlow's latest version has the given deleted flag.
     */
    private void resync(String agent, String iFlow, boolean deleted) {
        String synchronization = "/api/ctt/agent/" + agent + "/synchronization";
        // Waits for any running synchronization to end first, since a request made during a run
        // joins it and would not pick up the latest changes.
        await(() -> get(synchronization), sync -> sync.path("data").isNull());
        post(synchronization, null);
        // The check looks at the iFlow's latest version only (next_version_id is null), so older
        // versions with another deleted flag don't satisfy it.
        await(() -> get(synchronization), sync -> sync.path("data").isNull() && jdbc.queryForObject("select count(*)"
            + " from tracked_object where agent_id = ? and name = ? and object_type = 'CPI_IFLOW' and next_version_id is null and deleted = ?",
            Integer.class, agent, iFlow, deleted) > 0);
    }

    @Test
    void tagsAreAttachedByHandAndFromCsvAndEmptyNamesAreRefused() {
        String agent = syncedAgent();
        String tag = "fin-" + suffix;
        post("/api/tag", Map.of("name", tag, "description", "Finance"));
        // Tag names are unique, and a blank name is refused with this exact message.
        assertThat(post("/api/tag", Map.of("name", tag)).path("message").asText()).contains("already exists");
        assertThat(post("/api/tag", Map.of("name", " ")).path("message").asText()).isEqualTo("Tag name must be defined");
        JsonNode created = tag(tag);
        assertThat(created.path("description").asText()).isEqualTo("Finance");

        String groupA = flow(agent, "FlowA").path("groupId").asText();
        // Tags attach to tracked-object groups, so the group id of FlowA is used, not its object
        // id.
        post("/api/tag/attach", Map.of("agentId", agent, "tagIds", List.of(created.path("id").asText()), "trackedObjectGroupIds", List.of(groupA)));
        assertThat(names(post("/api/ctt/agent/" + agent + "/tracked-objects/search", Map.of("tagIds", List.of(created.path("id").asText())))
            .path("data"))).containsExactly("FlowA" + suffix);

        // Column headers Object and Tag are named in importCsv. The third row names an object that
        // does not exist, which must be reported without failing the whole import.
        String csv = "Object,Tag\nFlowA" + suffix + ",csv-" + suffix + "\nFlowB" + suffix + ",csv-" + suffix + "\nMissing" + suffix + ",csv-" + suffix + "\n";
        JsonNode imported = importCsv(csv, agentSystemId(agent), false).path("data");
        assertThat(imported.path("importedSuccessfully").asBoolean()).isTrue();
        assertThat(imported.path("notFoundObjects").get(0).asText()).startsWith("Missing" + suffix);
        // Exactly two links: FlowA and FlowB, but nothing for the missing object.
        assertThat(jdbc.queryForObject("select count(*) from tag_to_tracked_object_group_link l join tag t on t.id = l.tag_id where t.name = ?",
            Integer.class, "csv-" + suffix)).isEqualTo(2);
    }

    @Test
    void csvImportWithOverwriteKeepsTheTagOnObjectsOfOtherAgents() {
        String agent = syncedAgent();
        // A second agent on the same server tracks the same iFlows, so FlowB exists under both
        // agents with different group ids.
        String other = createAgent("CT");
        post("/api/ctt/agent/" + other + "/synchronization", null);
        String otherFlowB = await(() -> post("/api/ctt/agent/" + other + "/tracked-objects/search", Map.of("NAME", "FlowB" + suffix,
            "trackedObjectTypes", List.of("CPI_IFLOW"))).path("data"), flows -> flows.size() == 1).get(0).path("groupId").asText();
        String tag = "ow-" + suffix;
        post("/api/tag", Map.of("name", tag));
        post("/api/tag/attach", Map.of("agentId", other, "tagIds", List.of(tag(tag).path("id").asText()), "trackedObjectGroupIds", List.of(otherFlowB)));
        // The import overwrites links for the first agent only: afterwards the tag must be on that
        // agent's FlowA and must still be on the other agent's FlowB.
        assertThat(importCsv("Object,Tag\nFlowA" + suffix + "," + tag + "\n", agentSystemId(agent), true).path("data")
            .path("importedSuccessfully").asBoolean()).isTrue();
        assertThat(jdbc.queryForList("select group_id from tag_to_tracked_object_group_link l join tag t on t.id = l.tag_id where t.name = ?",
            String.class, tag)).containsExactlyInAnyOrder(otherFlowB, flow(agent, "FlowA").path("groupId").asText());
    }

    @Test
    void taggingRunTagsTheIFlowsWhoseModelMatchesTheRule() throws Exception {
        String agent = syncedAgent();
        // \s+ matches the two spaces in the test payload.
        assertThat(post("/api/tagging-rule/test-expression", Map.of("evaluatorType", "REGEX", "expression", "Integration\\s+Process",
            "testPayload", "an Integration  Process")).path("data").path("matchFound").asBoolean()).isTrue();
        // The XPath matches the process element that bundle writes into every iFlow, so the name
        // pattern is what limits tagging to FlowA, and the expected count is 1.
        Map<String, Object> rule = Map.of("name", "rule-" + suffix, "tagName", "process-" + suffix, "objectType", "CPI_IFLOW",
            "evaluatorType", "XPATH", "condition", "//*[local-name()='process' and @name='Integration Process']",
            "applyConditionToInternalPayload", true, "agentIds", List.of(agent), "objectScopeCriteria", Map.of("objectNamePattern", "FlowA" + suffix));
        post("/api/tagging-rule", rule);
        // An empty condition and an empty agent list are both reported, joined by a newline.
        assertThat(post("/api/tagging-rule", Map.of("name", "bad", "tagName", "bad", "objectType", "CPI_IFLOW", "evaluatorType", "REGEX",
            "condition", "", "agentIds", List.of())).path("message").asText())
            .isEqualTo("Tagging rule is not valid: condition must be defined\nat least one agent must be selected");
        String ruleId = null;
        for (JsonNode stored : get("/api/tagging-rule").path("data")) {
            if (stored.path("name").asText().equals("rule-" + suffix)) {
                ruleId = stored.path("id").asText();
            }
        }
        // Tagging runs in the background: the call returns a process id, whose result is polled
        // until it is finished.
        String processId = post("/api/tagging-rule/process-tagging", Map.of("taggingRuleIds", List.of(ruleId))).path("data").asText();
        JsonNode process = await(() -> get("/api/tagging-rule/process-tagging/result/" + processId).path("data"), p -> p.path("finished").asBoolean());
        assertThat(process.path("stage").asText()).isEqualTo("COMPLETED");
        assertThat(process.path("taggingRuleNameToCountOfTaggedObjects").path("rule-" + suffix).asInt()).isEqualTo(1);
        assertThat(flow(agent, "FlowA").path("tags").findValuesAsText("name")).contains("process-" + suffix);

        HttpHeaders headers = authHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The export is read as a raw string so its JSON can be checked; the rule's agents appear
        // in it by system id, not by id.
        String exported = restTemplate.exchange("/api/tagging-rule/export", HttpMethod.POST, new HttpEntity<>(List.of(ruleId), headers), String.class).getBody();
        assertThat(objectMapper.readTree(exported).get(0).path("agentSystemIds").get(0).asText()).isEqualTo(agentSystemId(agent));
    }

    @Test
    void partnerDirectoryParametersAreWrittenToTheTenant() {
        String agent = syncedAgent();
        String pid = "P" + suffix;
        // The value is created as "a" and updated to "b"; reading back from the tenant must show
        // "b".
        post("/api/ctt/partner-directory-parameters", Map.of("agentId", agent, "pid", pid, "id", "url", "type", "STRING_PARAMETER", "value", "a"));
        put("/api/ctt/partner-directory-parameters", Map.of("agentId", agent, "pid", pid, "id", "url", "type", "STRING_PARAMETER", "value", "b"));
        // The binary parameter goes through the per-agent bulk endpoint, with its payload
        // Base64-encoded.
        post("/api/ctt/agent/" + agent + "/partner-directory-parameters", Map.of("parametersToSave", List.of(Map.of("agentId", agent, "pid", pid,
            "id", "cert", "type", "BINARY_PARAMETER", "payload", Base64.getEncoder().encodeToString("<a/>".getBytes()), "contentType", "xml"))));
        JsonNode parameters = get("/api/ctt/agent/" + agent + "/partner-directory-parameters").path("data");
        assertThat(parameters.findValuesAsText("Value")).contains("b");
        assertThat(parameters.findValuesAsText("Id")).contains("url", "cert");
        call(HttpMethod.DELETE, "/api/ctt/agent/" + agent + "/partner-directory-parameters", List.of(Map.of("pid", pid, "id", "cert")));
        assertThat(get("/api/ctt/agent/" + agent + "/partner-directory-parameters").path("data").findValuesAsText("Id")).doesNotContain("cert");
        // An empty partner id is refused with this exact message.
        assertThat(post("/api/ctt/partner-directory-parameters", Map.of("agentId", agent, "pid", "", "id", "x", "type", "STRING_PARAMETER"))
            .path("message").asText()).isEqualTo("Partner id and parameter id of a partner directory parameter must be set");
    }

    @Test
    void securityContentIsCreatedOnTheTenantAndTracked() {
        String agent = syncedAgent();
        String name = "ERP_" + suffix;
        // The password and credential are sent encrypted with the application's cipher.
        String password = GarravanCipher.create().encrypt("pw");
        // Creation runs in the background; the returned process id is polled until the process is
        // finished, and it must end COMPLETED.
        String processId = post("/api/security-content-objects", Map.of("agentId", agent, "name", name, "objectType", "USER_CREDENTIALS",
            "operation", "CREATE", "kind", "default", "user", "erp", "password", password, "credential", password)).path("data").asText();
        JsonNode process = await(() -> get("/api/security-content-objects/result/" + processId).path("data"), p -> p.path("finished").asBoolean());
        assertThat(process.path("stage").asText()).isEqualTo("COMPLETED");
        assertThat(get("/api/security-content-objects/agent/" + agent).path("data").findValuesAsText("name")).contains(name);
        assertThat(post("/api/security-content-objects", Map.of("agentId", agent, "name", "", "objectType", "SECURE_PARAMETER",
            "operation", "CREATE", "secureParam", password)).path("message").asText()).contains("name must be defined");
    }

    @Test
    void restAndSoapApisAreTurnedIntoIFlows() {
        String agent = syncedAgent();
        // The agent's list includes the APIs of other runs on the same server; only the ones
        // ending with this run's suffix are kept.
        List<JsonNode> apis = List.of(get("/api/cpi-artifact-transformation/" + agent).path("data").findParents("technicalName").stream()
            .filter(api -> api.path("technicalName").asText().endsWith(suffix)).toArray(JsonNode[]::new));
        assertThat(apis).extracting(api -> api.path("technicalName").asText()).containsExactlyInAnyOrder("Rest" + suffix, "Soap" + suffix);
        assertThat(post("/api/cpi-artifact-transformation/" + agent + "/transform", Map.of("cpiArtifacts", apis, "deleteInitialArtifacts", true))
            .path("message").asText()).contains("successfully transformed");
        JsonNode artifacts = new RestTemplate().exchange(BASE + "/api/v1/IntegrationPackages('Fin" + suffix + "')/IntegrationDesigntimeArtifacts",
            HttpMethod.GET, new HttpEntity<>(standInHeaders()), JsonNode.class).getBody();
        // With deleteInitialArtifacts the package on the server must hold the new _IFlow artifacts
        // and no longer the original REST API.
        assertThat(artifacts.findValuesAsText("Id")).contains("Rest" + suffix + "_IFlow", "Soap" + suffix + "_IFlow").doesNotContain("Rest" + suffix);
        // An artifact that does not exist on the tenant is reported by name in the failure
        // message.
        assertThat(post("/api/cpi-artifact-transformation/" + agent + "/transform", Map.of("cpiArtifacts",
            List.of(Map.of("externalId", "Nope", "technicalName", "Nope", "packageExternalId", "Fin" + suffix)))).path("message").asText())
            .startsWith("Some artifacts could not be transformed: Nope");
    }

    @Test
    void operationMappingUsageReportIsBuiltFromUploadedStatisticsAndDownloaded() throws Exception {
        // The agent is created like the others and then switched to PRO in the database.
        String pi = createAgent("POM");
        jdbc.update("update agent set platform = 'PRO' where id = ?", pi);
        String om = "OM_" + UUID.randomUUID().toString().substring(0, 8);
        // Creates an integrated configuration on the server whose sender is BS_<om> and whose
        // mapping is om.
        new RestTemplate().postForObject(BASE + "/IntegratedConfiguration750InService/IntegratedConfiguration750InImplBean", ("<ns:IntegratedConfiguration750CreateRequest"
            + " xmlns:ns=\"http://sap.com/xi/BASIS\"><IntegratedConfiguration><IntegratedConfigurationID><SenderComponentID>BS_%1$s</SenderComponentID><InterfaceName>SI_Order"
            + "</InterfaceName><InterfaceNamespace>urn:orders</InterfaceNamespace></IntegratedConfigurationID><ReceiverInterfaces><ReceiverInterfaceRule><Mapping><Name>%1$s"
            + "</Name><Namespace>urn:orders</Namespace><SoftwareComponentVersionID>swc</SoftwareComponentVersionID></Mapping></ReceiverInterfaceRule></ReceiverInterfaces>"
            + "</IntegratedConfiguration></ns:IntegratedConfiguration750CreateRequest>").formatted(om), String.class);
        // Sends one message from that sender, so the current month's statistics contain one use of
        // the mapping.
        new RestTemplate().postForObject(BASE + "/XISOAPAdapter/MessageServlet?senderService=BS_" + om + "&interface=SI_Order&interfaceNamespace=urn:orders", "<a/>", String.class);
        post("/api/ctt/agent/" + pi + "/synchronization", null);
        // Waits both for the mapping to be tracked and for the synchronization to end.
        await(() -> post("/api/ctt/agent/" + pi + "/tracked-objects/search", Map.of("NAME", om, "trackedObjectTypes", List.of("OPERATION_MAPPING"))).path("data"),
            found -> found.size() == 1 && get("/api/ctt/agent/" + pi + "/synchronization").path("data").isNull());
        // The uploaded statistic counts messages of BS_ERP, a sender that does not use om.
        String statistic = "<Result><Data><ColumnNames><Column>Sender Component</Column><Column>Interface</Column><Column>Successful</Column>"
            + "</ColumnNames><DataRows><Row><Entry>BS_ERP</Entry><Entry>SI_Order</Entry><Entry>3</Entry></Row></DataRows></Data></Result>";
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("payload", file("statistic.xml", statistic));
        multipart("/api/ctt/agent/" + pi + "/operation-mapping-usage/build-report", parts);
        post("/api/ctt/agent/" + pi + "/operation-mapping-usage/build-report-by-current-month-statistic", null);
        // One report comes from the upload and one from the current month's statistics.
        JsonNode reports = await(() -> call(HttpMethod.GET, "/api/ctt/agent/" + pi + "/operation-mapping-usage/reports", Map.of()).getBody().path("data"),
            r -> r.size() == 2);
        String reportId = reports.get(0).path("id").asText();
        List<String> usages = new java.util.ArrayList<>();
        for (JsonNode report : reports) {
            // Each report is fetched by a token in its path, with no bearer header.
            String token = call(HttpMethod.GET, "/api/token/generate-token-by-organization-id-and-id/" + report.path("id").asText(), Map.of()).getBody().path("data").asText();
            byte[] xlsx = restTemplate.getForObject("/api/ctt/agent/" + pi + "/operation-mapping-usage/report/" + token, byte[].class);
            try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
                // Cell 0 and cell 10 of each row, from both reports, are collected as "name|value"
                // for the assertion below.
                workbook.getSheetAt(0).forEach(row -> usages.add(row.getCell(0) + "|" + row.getCell(10)));
            }
        }
        // the current month's statistics count the message of the ICO that uses the operation mapping
        assertThat(usages).contains(om + "|1.0");
        call(HttpMethod.DELETE, "/api/ctt/agent/" + pi + "/operation-mapping-usage/report/" + reportId + "/delete", Map.of());
        // Deleting the same report a second time must fail with a not-found message.
        assertThat(call(HttpMethod.DELETE, "/api/ctt/agent/" + pi + "/operation-mapping-usage/report/" + reportId + "/delete", Map.of())
            .getBody().path("message").asText()).contains("Cannot find operation mapping usage report");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void operationMappingOfTwoSoftwareComponentsIsSkippedWithAWarning(CapturedOutput output) {
        String pi = createAgent("PDU");
        jdbc.update("update agent set platform = 'PRO' where id = ?", pi);
        String om = "OM_" + UUID.randomUUID().toString().substring(0, 8);
        // Two integrated configurations use the same mapping name in two software component
        // versions, swcA and swcB.
        for (String swc : List.of("swcA", "swcB")) {
            new RestTemplate().postForObject(BASE + "/IntegratedConfiguration750InService/IntegratedConfiguration750InImplBean", ("<ns:IntegratedConfiguration750CreateRequest"
                + " xmlns:ns=\"http://sap.com/xi/BASIS\"><IntegratedConfiguration><IntegratedConfigurationID><SenderComponentID>BS_%1$s_%2$s</SenderComponentID><InterfaceName>SI_Order"
                + "</InterfaceName><InterfaceNamespace>urn:orders</InterfaceNamespace></IntegratedConfigurationID><ReceiverInterfaces><ReceiverInterfaceRule><Mapping><Name>%1$s"
                + "</Name><Namespace>urn:orders</Namespace><SoftwareComponentVersionID>%2$s</SoftwareComponentVersionID></Mapping></ReceiverInterfaceRule></ReceiverInterfaces>"
                + "</IntegratedConfiguration></ns:IntegratedConfiguration750CreateRequest>").formatted(om, swc), String.class);
        }
        post("/api/ctt/agent/" + pi + "/synchronization", null);
        await(() -> post("/api/ctt/agent/" + pi + "/tracked-objects/search", Map.of("NAME", om, "trackedObjectTypes", List.of("ICO"))).path("data"),
            found -> found.size() == 2 && get("/api/ctt/agent/" + pi + "/synchronization").path("data").isNull());
        // Both configurations are tracked, but the mapping is not tracked under either component;
        // the duplicate is only logged, as the captured output shows.
        assertThat(post("/api/ctt/agent/" + pi + "/tracked-objects/search", Map.of("NAME", om, "trackedObjectTypes", List.of("OPERATION_MAPPING"))).path("data")).isEmpty();
        assertThat(output.getAll()).contains("Duplicated objects of type OPERATION_MAPPING with object id");
    }

    @Test
    void scenarioDocumentationOfAnIFlowIsAWordDocumentBehindTheLicence() throws Exception {
        String agent = syncedAgent();
        String organizationId = jdbc.queryForObject("select organization_id from agent where id = ?", String.class, agent);
        GenerateScenarioDocumentationReportRequest request = new GenerateScenarioDocumentationReportRequest();
        request.setTrackedObjectId(flow(agent, "FlowA").path("id").asText());
        // The licence-checking method refuses, and so does the HTTP endpoint below, whose body
        // names the exception type and its message.
        assertThatThrownBy(() -> scenarioDocumentationService.buildScenarioDocumentationIfDocumentationLicenseIsValid(request, organizationId))
            .hasMessageContaining("no valid documentation licence");
        HttpHeaders headers = authHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        assertThat(restTemplate.exchange("/api/ctt/scenario-documentation/build-report", HttpMethod.POST,
            new HttpEntity<>(Map.of("trackedObjectId", request.getTrackedObjectId()), headers), String.class).getBody())
            .contains("LicenseException", "no valid documentation licence");
        // The same service without the licence check builds the document: its left part contains
        // the flow name and its right part is not empty.
        var documentation = scenarioDocumentationService.buildScenarioDocumentation(request, organizationId, false);
        assertThat(documentation.getLeft()).contains("FlowA" + suffix);
        assertThat(documentation.getRight().size()).isPositive();
        request.setTrackedObjectId(UUID.randomUUID().toString());
        assertThatThrownBy(() -> scenarioDocumentationService.buildScenarioDocumentation(request, organizationId, false))
            .hasMessageContaining("Cannot find tracked object");
    }

    @Test
    void newVersionsOfAnAgentWithGitIntegrationArePushedToItsRepositoryBehindTheLicence(@Autowired TrackedObjectsGitSynchronizationService gitService,
                                                                                        @Autowired AgentDao agentDao, @TempDir Path temp) throws Exception {
        String agent = syncedAgent();
        ObjectNode stored = (ObjectNode) get("/api/agents/" + agent).path("data");
        // additionalData travels as a JSON string, so it is parsed, changed and written back as
        // text; enabling Git this way is refused with a LicenseException.
        stored.put("additionalData", ((ObjectNode) objectMapper.readTree(stored.path("additionalData").asText())).put("gitIntegrationEnabled", true).toString());
        assertThat(put("/api/agents", stored).path("errorType").asText()).isEqualTo("LicenseException");

        Path remote = temp.resolve("remote.git");
        // A bare repository in the temporary directory acts as the remote.
        Git.init().setBare(true).setDirectory(remote.toFile()).call().close();
        // The Git settings are changed only on this in-memory agent and are never saved.
        Agent gitAgent = agentDao.getById(agent);
        gitAgent.getDeserializedAdditionalData().setGitIntegrationEnabled(true);
        gitAgent.getDeserializedAdditionalData().setGitRemoteUrl(remote.toUri().toString());
        gitAgent.getDeserializedAdditionalData().setGitUsername("irt");
        gitAgent.getDeserializedAdditionalData().setGitPassword(GarravanCipher.create().encrypt("pw"));
        // The push entry point checks the licence before anything else, so a random id is enough
        // to reach the refusal.
        assertThatThrownBy(() -> gitService.pushNewVersionsToGitRepository(UUID.randomUUID().toString(), gitAgent))
            .hasMessageContaining("no valid Git integration licence");
        // what the synchronization step does after the licence check, for the new versions of the two iFlows
        gitService.pushTrackedObjectsToGitRepository(gitAgent, List.of(flow(agent, "FlowA").path("id").asText(), flow(agent, "FlowB").path("id").asText()));

        Path clone = temp.resolve("clone");
        // A clone of the remote must contain FlowB's iflw file in its bundle layout, and the
        // settings file must include both flows.
        Git.cloneRepository().setURI(remote.toUri().toString()).setDirectory(clone.toFile()).call().close();
        assertThat(clone.resolve("FlowB" + suffix + "/src/main/resources/scenarioflows/integrationflow/FlowB" + suffix + ".iflw")).exists();
        assertThat(clone.resolve("settings-irt.gradle")).content().contains("include 'FlowA" + suffix + "'", "include 'FlowB" + suffix + "'");
    }

    /**
     * A CPI agent on the stand-in whose package Fin&lt;suffix&gt; holds two iFlows and a REST and a SOAP
     * API, synchronized once.
     */
    private synchronized String syncedAgent() {
        // Synchronized and cached, so only the first caller builds the package and agent.
        if (agentId != null) {
            return agentId;
        }
        // The suffix is set before any object is created, so every name in the package carries it.
        suffix = UUID.randomUUID().toString().substring(0, 8);
        HttpHeaders headers = standInHeaders();
        RestTemplate standIn = new RestTemplate();
        String pkg = "Fin" + suffix;
        standIn.postForObject(BASE + "/api/v1/IntegrationPackages", new HttpEntity<>(Map.of("Id", pkg, "Name", pkg, "Version", "1.0.0"), headers), String.class);
        // Each row is an artifact name prefix and its bundle type: two iFlows, a REST API and a
        // SOAP API.
        for (String[] artifact : new String[][] {{"FlowA", "IntegrationFlow"}, {"FlowB", "IntegrationFlow"}, {"Rest", "RESTAPIProvider"}, {"Soap", "SOAPAPIProvider"}}) {
            String id = artifact[0] + suffix;
            standIn.postForObject(BASE + "/api/v1/IntegrationDesigntimeArtifacts", new HttpEntity<>(Map.of("Id", id, "Name", id, "Version", "1.0.0",
                "PackageId", pkg, "ArtifactContent", Base64.getEncoder().encodeToString(bundle(id, artifact[1]))), headers), String.class);
        }
        String agent = createAgent("CT");
        post("/api/ctt/agent/" + agent + "/synchronization", null);
        await(() -> post("/api/ctt/agent/" + agent + "/tracked-objects/search", Map.of("trackedObjectTypes", List.of("CPI_IFLOW"))).path("data"),
            flows -> flows.size() >= 2);
        // Cached only after synchronization has been seen, so a failed setup leaves agentId null
        // and the next test builds it again.
        agentId = agent;
        return agent;
    }

    private String createAgent(String prefix) {
        // The system id is the prefix plus eight upper-cased characters of a random UUID.
        String id = post("/api/agent-smart-configuration/create", Map.of("systemId", prefix + UUID.randomUUID().toString().substring(0, 8).toUpperCase(), "url", BASE, "integrationSuite", true))
            .path("data").path("id").asText();
        // The API client id and secret are the same ones that standInHeaders uses against the
        // server's token endpoint.
        post("/api/agent-smart-configuration/public-api-configuration", Map.of("agentId", id, "apiAccessMode", "API_KEY", "apiUrl", BASE,
            "apiTokenUrl", BASE + "/oauth/token", "apiClientId", "cid", "apiClientSecret", "secret"));
        return id;
    }

    private String agentSystemId(String agent) {
        return jdbc.queryForObject("select system_id from agent where id = ?", String.class, agent);
    }

    /**
     * Returns the first search hit for prefix plus suffix, or null when nothing matches.
     */
    private JsonNode flow(String agent, String prefix) {
        return post("/api/ctt/agent/" + agent + "/tracked-objects/search", Map.of("NAME", prefix + suffix, "trackedObjectTypes", List.of("CPI_IFLOW")))
            .path("data").get(0);
    }

    /**
     * Fails the test with an AssertionError when no tag of that name exists.
     */
    private JsonNode tag(String name) {
        for (JsonNode tag : post("/api/tag/search", Map.of("allNonTechnicalIncluded", true)).path("data")) {
            if (tag.path("name").asText().equals(name)) {
                return tag;
            }
        }
        throw new AssertionError("Tag " + name + " is not found");
    }

    private JsonNode importCsv(String csv, String agentSystemId, boolean overwriteLinks) {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("csvPayload", file("tags.csv", csv));
        // With previewMode false the links are written, and with hasHeader true the tag and object
        // columns are found by their header names.
        return multipart("/api/tag/import?previewMode=false&hasHeader=true&overwriteLinks=" + overwriteLinks + "&agentPlatform=CPI&agentSystemId=" + agentSystemId
            + "&tagNameColumnNamesOrIndexes=Tag&integrationObjectNameColumnNamesOrIndexes=Object", parts);
    }

    private static List<String> names(JsonNode objects) {
        List<String> names = new java.util.ArrayList<>();
        objects.forEach(object -> names.add(object.path("name").asText()));
        return names;
    }

    private HttpHeaders authHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // Logs in on every call, so each request gets a fresh bearer token.
        headers.setBearerAuth(restTemplate.postForObject("/api/login", Map.of("email", "admin@localhost", "password", "admin"), JsonNode.class)
            .path("data").path("token").asText());
        return headers;
    }

    private JsonNode multipart(String path, LinkedMultiValueMap<String, Object> parts) {
        HttpHeaders headers = authHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return restTemplate.exchange(path, HttpMethod.POST, new HttpEntity<>(parts, headers), JsonNode.class).getBody();
    }

    private static ByteArrayResource file(String name, String content) {
        // A ByteArrayResource has no filename; overriding getFilename lets the multipart request
        // send the part as a file with that name.
        return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    private static HttpHeaders standInHeaders() {
        HttpHeaders basic = new HttpHeaders();
        basic.setBasicAuth("cid", "secret");
        basic.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Gets a client-credentials token from the server with basic authentication and a form
        // body, then builds JSON headers around it. A new token is fetched on every call.
        String token = new RestTemplate().postForObject(BASE + "/oauth/token", new HttpEntity<>("grant_type=client_credentials", basic), JsonNode.class)
            .path("access_token").asText();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /** A design-time artifact bundle of the given type with one integration process. */
    private static byte[] bundle(String id, String bundleType) {
        // The zip holds a manifest and one iflw file, both under the artifact's id.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            // The bundle type from the argument decides what kind of artifact the server sees, and
            // the blank line ends the manifest.
            zip.write(("Manifest-Version: 1.0\nBundle-SymbolicName: " + id + "; singleton:=true\nBundle-Version: 1.0.0\nSAP-BundleType: " + bundleType
                + "\n\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/" + id + ".iflw"));
            // One process named "Integration Process", which the tagging rule's XPath matches.
            zip.write(("<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"><bpmn2:collaboration id=\"Collaboration_1\"/>"
                + "<bpmn2:process id=\"Process_1\" name=\"Integration Process\"/></bpmn2:definitions>").getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException ex) {
            // An IOException from the in-memory zip is rethrown unchecked, so callers need no
            // throws clause.
            throw new IllegalStateException(ex);
        }
        return out.toByteArray();
    }

    private static JsonNode await(Supplier<JsonNode> read, Predicate<JsonNode> done) {
        JsonNode value = read.get();
        // Checks at most 121 times, every 500 ms, for about a minute in all. If done never holds,
        // the last value is returned anyway, and the caller's assertion reports the failure.
        for (int i = 0; i < 120 && !done.test(value); i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before rethrowing, so callers up the stack can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            }
            value = read.get();
        }
        return value;
    }
}
