/*
 * Drives the application's REST endpoints as the configured admin and checks one main path plus
 * one validation message for each area: composite landscapes, releases, deployment, replication,
 * naming-convention rules and the migration overview. Each test makes its own agents with agent(),
 * joins them with compositeLandscape() and inserts tracked objects with trackedObject(), so
 * UUID-based names keep runs apart in a shared database. Rows the API cannot create are written
 * and read back with JdbcTemplate. Requests built here with restTemplate get a bearer token from
 * jsonHeaders(), which logs in again for every call. Asynchronous work is awaited by bounded
 * polling loops.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ApiTest;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.service.LicenseService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 31 to 37 of the DevOps area: composite landscapes and their parameter report, releases with
 * tickets, deployment of CPI artifacts through the CPI stand-in, replication with its audit entries,
 * naming-convention rules and the PI/PO to Integration Suite migration overview. Objects that the
 * (missing) synchronization entry point would bring in are written with SQL.
 */
class DevOpsJobsTest extends ApiTest {

    /**
     * Seeds rows with SQL and reads back state that the responses do not expose, such as ticket
     * status, audit headers and transport counts.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Called directly so the licence check can be asserted as a thrown exception rather than
     * through an HTTP response.
     */
    @Autowired
    private LicenseService licenseService;

    /**
     * Login credentials from the application properties; jsonHeaders() posts them to /api/login to
     * get the bearer token.
     */
    @Value("${irt.initial-admin.email}")
    private String adminEmail;

    @Value("${irt.initial-admin.password}")
    private String adminPassword;

    /**
     * One D to Q binary landscape gives one entry in "landscapes", and both the search and the
     * lookup by id must return the same object.
     */
    @Test
    void compositeLandscapeIsCreatedFoundAndReported() {
        JsonNode landscape = compositeLandscape(agent("D"), agent("Q"));
        String id = landscape.path("id").asText();
        assertThat(landscape.path("landscapes")).hasSize(1);
        assertThat(post("/api/composite-landscape/search", Map.of()).path("data").findValuesAsText("id")).contains(id);
        assertThat(get("/api/composite-landscape/" + id).path("data").path("name").asText()).isEqualTo(landscape.path("name").asText());

        // Two environments share systemId "A" and differ only in description, and the first
        // returned entry maps CPI_IFLOW names to the prefix "sbx_". That is the second
        // environment's description followed by an underscore.
        JsonNode rules = post("/api/composite-landscape/default-parameter-mapping-rules", Map.of("platform", "CPI", "transportWorkflow", "LATEST_VERSION",
            "environments", List.of(Map.of("systemId", "A", "systemDescription", "dev"), Map.of("systemId", "A", "systemDescription", "sbx"))));
        assertThat(rules.path("data").get(0).path("rules").path("objectTypeToTechnicalNameMappingRuleMap").path("CPI_IFLOW").path("newValue").asText())
            .isEqualTo("sbx_");
        // An empty binary landscape list is refused with a message in the body, not with an
        // exception in the test.
        assertThat(post("/api/composite-landscape", Map.of("platform", "CPI", "transportWorkflow", "LATEST_VERSION", "createBinaryLandscapeRequests", List.of()))
            .path("message").asText()).isEqualTo("At least one binary landscape must be defined");

        // Fetched as a raw String through jsonHeaders() so that the CSV header row can be matched
        // character by character.
        String csv = restTemplate.exchange("/api/composite-landscape/parameters-report/download-report", HttpMethod.POST,
            new HttpEntity<>(Map.of("compositeLandscapeId", id), jsonHeaders()), String.class).getBody();
        assertThat(csv).startsWith("\"IFlow name\",\"Parameter key\",\"Parameter name\"");
        // An empty id surfaces as HTTP 500, not as a validation message, so call() is used to
        // reach the status code.
        assertThat(call(HttpMethod.POST, "/api/composite-landscape/parameters-report/download-report", Map.of("compositeLandscapeId", ""))
            .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * A scenario group becomes a ticket of the release, and releasing the release moves that
     * ticket to IN_TRANSPORT.
     */
    @Test
    void releaseGetsTicketsFromScenariosAndMovesThemOn() {
        JsonNode landscape = compositeLandscape(agent("D"), agent("Q")).path("landscapes").get(0);
        // The group is inserted on the agent of the first landscape item, so the scenario belongs
        // to the landscape the release uses.
        String group = trackedObject(landscape.path("landscapeItems").get(0).path("agentId").asText(), "Scenario", "CPI_IFLOW");
        String releaseId = post("/api/release", Map.of("release", Map.of("name", "rel-" + UUID.randomUUID(),
            "defaultMainLandscapeId", landscape.path("id").asText()))).path("data").path("id").asText();

        // This call must come first: releasing a release with no linked tickets would leave the
        // status query empty.
        post("/api/release/" + releaseId + "/create-tickets-from-scenarios", Map.of("mainLandscapeId", landscape.path("id").asText(), "scenarioIds", List.of(group)));
        post("/api/release/release", List.of(releaseId));
        // containsExactly also proves that one scenario group produced exactly one ticket link.
        assertThat(jdbc.queryForList("select t.status from ticket t join release_to_ticket_link l on l.ticket_id = t.id where l.release_id = ?",
            String.class, releaseId)).containsExactly("IN_TRANSPORT");

        assertThat(post("/api/release", Map.of("release", Map.of("name", ""))).path("message").asText()).isEqualTo("Release name must be defined");
        // An unknown ticket id is reported by name in the message.
        assertThat(post("/api/release/" + releaseId + "/attach-tickets", List.of("no-ticket")).path("message").asText())
            .isEqualTo("Cannot find ticket with id no-ticket");
    }

    /**
     * Two separate composite landscapes are used: tickets come from the open one, and the release
     * is made on the other, which is then restricted.
     */
    @Test
    void ticketsAreNotAddedToAReleaseOfARestrictedLandscape() {
        String restricted = compositeLandscape(agent("D"), agent("Q")).path("landscapes").get(0).path("id").asText();
        JsonNode open = compositeLandscape(agent("D"), agent("Q")).path("landscapes").get(0);
        String group = trackedObject(open.path("landscapeItems").get(0).path("agentId").asText(), "Scenario", "CPI_IFLOW");
        String openRelease = post("/api/release", Map.of("release", Map.of("name", "rel-" + UUID.randomUUID(),
            "defaultMainLandscapeId", open.path("id").asText()))).path("data").path("id").asText();
        post("/api/release/" + openRelease + "/create-tickets-from-scenarios", Map.of("mainLandscapeId", open.path("id").asText(), "scenarioIds", List.of(group)));
        // queryForObject expects exactly one link row, which holds because one scenario group was
        // passed.
        String ticketId = jdbc.queryForObject("select ticket_id from release_to_ticket_link where release_id = ?", String.class, openRelease);
        // The release is created before the restriction is set, so that creating the release
        // itself is not refused.
        String releaseId = post("/api/release", Map.of("release", Map.of("name", "rel-" + UUID.randomUUID(),
            "defaultMainLandscapeId", restricted))).path("data").path("id").asText();
        // Overwrites all of additional_data with just the restrictAccess flag.
        jdbc.update("update landscape set additional_data = '{\"restrictAccess\":true}' where id = ?", restricted);

        assertThat(post("/api/release/" + releaseId + "/attach-tickets", List.of(ticketId)).path("message").asText())
            .contains("is not allowed to attach tickets to release");
        assertThat(post("/api/release/" + releaseId + "/create-tickets-from-scenarios", Map.of("mainLandscapeId", open.path("id").asText(),
            "scenarioIds", List.of(group))).path("message").asText()).contains("is not allowed to create tickets for release");
        // Neither refused call may leave a partial link behind, so the link count of the
        // restricted release stays zero.
        assertThat(jdbc.queryForObject("select count(*) from release_to_ticket_link where release_id = ?", Integer.class, releaseId)).isZero();
    }

    /**
     * The iFlow is created on the STAND_IN server first, so the deployment has a real artifact to
     * deploy.
     */
    @Test
    void deploymentDeploysTheIflowOnTheStandIn() throws InterruptedException {
        String agentId = agent("D");
        // Eight UUID characters make the iFlow name unique per run, e.g. "H7Flow" + "1a2b3c4d".
        String iflow = "H7Flow" + UUID.randomUUID().toString().substring(0, 8);
        standInArtifact(iflow);
        String group = trackedObject(agentId, iflow, "CPI_IFLOW");

        // The response data is the id of an asynchronous process, not the result.
        String processId = post("/api/operations/deployment", Map.of("operation", "DEPLOY", "agentId", agentId,
            "trackedObjectGroupIds", List.of(group), "deploymentTimeoutInSeconds", 20)).path("data").asText();
        JsonNode process = get("/api/operations/deployment/" + processId).path("data");
        // Polls at most 60 times at 500 ms, about 30 seconds. If the process never finishes, the
        // loop ends anyway and the message assertions below fail.
        for (int i = 0; i < 60 && !process.path("finished").asBoolean(); i++) {
            Thread.sleep(500);
            process = get("/api/operations/deployment/" + processId).path("data");
        }
        assertThat(process.path("progressLogs").toString()).contains("Integration Flow " + iflow + " is deployed");
        assertThat(process.path("infoMessage").asText()).startsWith("Succeeded: 1, failed: 0");
        // the synchronizations around the deployment find the iFlow in its package, posted through the public API
        assertThat(jdbc.queryForList("select deleted from tracked_object where group_id = ?", Boolean.class, group)).containsOnly(false);

        // An empty group list is refused at validation, before any process starts.
        assertThat(post("/api/operations/deployment", Map.of("operation", "DEPLOY", "agentId", agentId, "trackedObjectGroupIds", List.of()))
            .path("message").asText()).contains("trackedObjectGroupIds must be defined and not empty");
    }

    /**
     * The first start is made while replication is off and the second after enabling it by SQL, so
     * both audit outcomes are written for the same landscape.
     */
    @Test
    void replicationStartsATransportAndIsAudited() throws InterruptedException {
        JsonNode landscape = compositeLandscape(agent("D"), agent("Q")).path("landscapes").get(0);
        String landscapeId = landscape.path("id").asText();
        trackedObject(landscape.path("landscapeItems").get(0).path("agentId").asText(), "Replicated", "CPI_IFLOW");

        post("/api/replication/start", Map.of("landscapeId", landscapeId));
        jdbc.update("update landscape set enable_replication = true where id = ?", landscapeId);
        post("/api/replication/start", Map.of("landscapeId", landscapeId));

        // Headers are filtered with LIKE on the landscape's unique name, so entries from other
        // tests are excluded, and both the refusal and the success entry must be present.
        assertThat(jdbc.queryForList("select message_header from audit_entry where event_name = 'REPLICATION' and message_header like ?",
            String.class, "%" + landscape.path("name").asText() + "%")).anyMatch(header -> header.startsWith("Replication is not enabled"))
            .anyMatch(header -> header.startsWith("Replication of 1 objects"));
        // Waits up to 40 × 250 ms, about 10 seconds, because the transport is written
        // asynchronously after the start call returns.
        for (int i = 0; i < 40 && jdbc.queryForObject("select count(*) from transport where landscape_id = ?", Integer.class, landscapeId) == 0; i++) {
            Thread.sleep(250);
        }
        // Exactly one transport proves that the refused first start created none.
        assertThat(jdbc.queryForObject("select count(*) from transport where landscape_id = ?", Integer.class, landscapeId)).isEqualTo(1);
        // An empty landscape id fails the lookup, and the message starts with the lookup error.
        assertThat(post("/api/replication/start", Map.of("landscapeId", "")).path("message").asText()).startsWith("Cannot find Landscape by id");
    }

    /**
     * The upload CSV uses semicolons and a header line, matching the sample file that the download
     * returns.
     */
    @Test
    void namingConventionRulesTagTheMatchingObjects() {
        String agentId = agent("N");
        trackedObject(agentId, "Shipment_Create", "CPI_IFLOW");
        assertThat(download("/api/naming-convention-rules/download-sample?agentId=" + agentId)).startsWith("Tag;Object type;Name key 1");

        String tag = "Ship" + UUID.randomUUID().toString().substring(0, 8);
        // The rule with name key "Shipment" tags the one object "Shipment_Create", so
        // taggedObjectsCount is 1. The tag name is random so it is unique per run.
        JsonNode uploaded = upload(agentId, "Tag;Object type;Name key 1\n" + tag + ";CPI_IFLOW;Shipment\n");
        assertThat(uploaded.path("data").path("taggedObjectsCount").asInt()).isEqualTo(1);
        assertThat(download("/api/naming-convention-rules/download-existing-rules-file?agentId=" + agentId)).contains(tag + ";CPI_IFLOW;Shipment");
        assertThat(upload(agentId, "Tag;Object type;Name key 1\nX;NO_TYPE;Y\n").path("message").asText()).isEqualTo("Line 2: unknown object type NO_TYPE");

        // After cleanup the agent must report that it has no rules left.
        call(HttpMethod.DELETE, "/api/naming-convention-rules/cleanup?agentId=" + agentId, null);
        assertThat(call(HttpMethod.GET, "/api/naming-convention-rules/retrieve-existing?agentId=" + agentId, null).getBody()
            .path("data").path("existingRules").asBoolean()).isFalse();
    }

    /**
     * Only "Shipment_Create" matches the uploaded rule, so "Invoice_Create" is counted under the
     * agent's "<systemId>:no-naming-validation" tag with a count of 1.
     */
    @Test
    void existingNamingConventionRulesCountTheUntaggedObjects() {
        String agentId = agent("N");
        trackedObject(agentId, "Shipment_Create", "CPI_IFLOW");
        trackedObject(agentId, "Invoice_Create", "CPI_IFLOW");
        upload(agentId, "Tag;Object type;Name key 1\nShip" + UUID.randomUUID().toString().substring(0, 8) + ";CPI_IFLOW;Shipment\n");

        String systemId = jdbc.queryForObject("select system_id from agent where id = ?", String.class, agentId);
        JsonNode counts = call(HttpMethod.GET, "/api/naming-convention-rules/retrieve-existing?agentId=" + agentId, null).getBody()
            .path("data").path("namingConventionRuleTagsWithObjectsCount");
        assertThat(counts.findValuesAsText("tagName")).contains(systemId + ":no-naming-validation");
        // indexOf on the list of tag names gives the array position of that tag's entry, assuming
        // each entry has one tagName.
        assertThat(counts.get(counts.findValuesAsText("tagName").indexOf(systemId + ":no-naming-validation")).path("objectsCount").asInt()).isEqualTo(1);
    }

    /**
     * Builds a PRO source landscape by SQL next to a CPI target landscape, and checks that name
     * matching, and then a custom mapping, changes the overview status.
     */
    @Test
    void migrationOverviewMatchesIntegratedConfigurationsWithIflows() {
        String piSource = agent("P");
        String piTarget = agent("P");
        // The agents are created as Integration Suite agents and switched to platform PRO by SQL.
        jdbc.update("update agent set platform = 'PRO' where id in (?, ?)", piSource, piTarget);
        JsonNode target = compositeLandscape(agent("D"), agent("Q"));
        String orgId = target.path("landscapes").get(0).path("organizationId").asText();
        // The PRO landscape gets the target's organization so that both ids in the request belong
        // to one organization.
        String piLandscape = UUID.randomUUID().toString();
        jdbc.update("insert into landscape(id, organization_id, name, platform, transport_workflow, order_number, require_transport_approval,"
            + " integrated_transport_mgmt, archived, enable_replication, idempotent_landscape) values (?, ?, ?, 'PRO', 'LATEST_VERSION', 1, false, false, false, false, false)",
            piLandscape, orgId, "PI " + piLandscape);
        // Only the "PI DEV" item has source_tracked_object true, so the objects of piSource are
        // the ones the overview lists.
        jdbc.update("insert into landscape_item(id, landscape_id, agent_id, landscape_item_definition, system_description, source_tracked_object,"
            + " virtual, require_approval) values (?, ?, ?, 'PI DEV', 'PI DEV', true, false, false), (?, ?, ?, 'PI QA', 'PI QA', false, false, false)",
            UUID.randomUUID().toString(), piLandscape, piSource, UUID.randomUUID().toString(), piLandscape, piTarget);
        // The ICO and the CPI_IFLOW share the name "Orders_ICO", and that shared name is what
        // makes the entry MIGRATED.
        trackedObject(piSource, "Orders_ICO", "ICO");
        trackedObject(target.path("landscapes").get(0).path("landscapeItems").get(0).path("agentId").asText(), "Orders_ICO", "CPI_IFLOW");

        Map<String, String> request = Map.of("migrationCompositeLandscapeId", piLandscape, "targetCompositeLandscapeId", target.path("id").asText());
        JsonNode entity = post("/api/integration-suite-migration/overview", request).path("data").get(0);
        assertThat(entity.path("status").asText()).isEqualTo("MIGRATED");

        // Maps the ICO to "Orders_New", which no iFlow has, so the entry turns NOT_MIGRATED and is
        // flagged as a custom mapping.
        put("/api/integration-suite-migration/update-custom-mappings", Map.of("migrationCompositeLandscapeId", piLandscape,
            "customMappings", List.of(Map.of("trackedObjectId", entity.path("trackedObjectId").asText(), "iflowNames", List.of("Orders_New")))));
        JsonNode mapped = post("/api/integration-suite-migration/overview", request).path("data").get(0);
        assertThat(mapped.path("customMapping").asBoolean()).isTrue();
        assertThat(mapped.path("status").asText()).isEqualTo("NOT_MIGRATED");

        assertThat(post("/api/integration-suite-migration/overview", Map.of("migrationCompositeLandscapeId", "")).path("message").asText())
            .isEqualTo("migrationCompositeLandscapeId must be defined");
        // The organization has no migration licence end date that passes, so validation throws,
        // here with false as the second argument.
        assertThatThrownBy(() -> licenseService.validateMigrationLicenseEndDate(orgId, false)).isInstanceOf(LicenseException.class);
    }

    /**
     * The system id is the prefix plus seven upper-cased UUID characters, e.g. "D" + "3F2A9C1".
     * The public API config points at the same STAND_IN server with the "cid"/"secret" client that
     * standInArtifact() also uses.
     */
    private String agent(String prefix) {
        String systemId = prefix + UUID.randomUUID().toString().substring(0, 7).toUpperCase();
        String id = post("/api/agent-smart-configuration/create", Map.of("systemId", systemId, "url", "http://" + STAND_IN + ":" + STAND_IN_PORT,
            "integrationSuite", true)).path("data").path("id").asText();
        post("/api/agent-smart-configuration/public-api-configuration", Map.of("agentId", id, "apiAccessMode", "API_KEY",
            "apiUrl", "http://" + STAND_IN + ":" + STAND_IN_PORT, "apiTokenUrl", "http://" + STAND_IN + ":" + STAND_IN_PORT + "/oauth/token",
            "apiClientId", "cid", "apiClientSecret", "secret"));
        return id;
    }

    private JsonNode compositeLandscape(String sourceAgentId, String targetAgentId) {
        // Returns only data.createdCompositeLandscape, which holds id, name, organizationId and
        // the "landscapes" array of binary landscapes.
        return post("/api/composite-landscape", Map.of("platform", "CPI", "transportWorkflow", "LATEST_VERSION",
            "createBinaryLandscapeRequests", List.of(Map.of("sourceAgentId", sourceAgentId, "targetAgentId", targetAgentId))))
            .path("data").path("createdCompositeLandscape");
    }

    /** An alive object as the synchronization would store it; returns its group id. */
    private String trackedObject(String agentId, String name, String objectType) {
        // The insert selects organization_id from the agent row, so an unknown agentId inserts
        // nothing but still returns a fresh group id. external_id and displayed_name both equal
        // name.
        String groupId = UUID.randomUUID().toString();
        jdbc.update("insert into tracked_object(id, organization_id, agent_id, name, displayed_name, object_type, version, group_id, external_id,"
            + " creation_date, last_change_date) select ?, organization_id, id, ?, ?, ?, '1.0.0', ?, ?, now(), now() from agent where id = ?",
            UUID.randomUUID().toString(), name, name, objectType, groupId, name, agentId);
        return groupId;
    }

    /**
     * Gets a client_credentials token with basic auth, then creates the package and an artifact in
     * it. The package id is "H7" plus the iFlow name, e.g. "H7Flow1a2b3c4d" gives
     * "H7H7Flow1a2b3c4d".
     */
    private void standInArtifact(String iflow) {
        RestTemplate standIn = new RestTemplate();
        String base = "http://" + STAND_IN + ":" + STAND_IN_PORT;
        HttpHeaders basic = new HttpHeaders();
        basic.setBasicAuth("cid", "secret");
        basic.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        String token = standIn.postForObject(base + "/oauth/token", new HttpEntity<>("grant_type=client_credentials", basic), JsonNode.class)
            .path("access_token").asText();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        standIn.postForObject(base + "/api/v1/IntegrationPackages", new HttpEntity<>(Map.of("Id", "H7" + iflow, "Name", iflow, "Version", "1.0.0"), headers), String.class);
        // The artifact content is just the Base64 of the iFlow name's UTF-8 bytes.
        standIn.postForObject(base + "/api/v1/IntegrationDesigntimeArtifacts", new HttpEntity<>(Map.of("Id", iflow, "Name", iflow, "Version", "1.0.0",
            "PackageId", "H7" + iflow, "ArtifactContent", Base64.getEncoder().encodeToString(iflow.getBytes(StandardCharsets.UTF_8))), headers), String.class);
    }

    /**
     * Sends the CSV as a multipart file part named namingConventionRulesFile.
     */
    private JsonNode upload(String agentId, String csv) {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // getFilename is overridden because Spring's multipart writer writes a resource part as a
        // file only when it has a filename.
        parts.add("namingConventionRulesFile", new ByteArrayResource(csv.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "rules.csv";
            }
        });
        HttpHeaders headers = jsonHeaders();
        // Replaces the JSON content type set by jsonHeaders() while keeping its bearer token.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return restTemplate.exchange("/api/naming-convention-rules?agentId=" + agentId, HttpMethod.POST, new HttpEntity<>(parts, headers), JsonNode.class)
            .getBody();
    }

    private String download(String path) {
        // The download endpoints are reached by POST with an empty body, and the raw text is
        // returned.
        return restTemplate.exchange(path, HttpMethod.POST, new HttpEntity<>(null, jsonHeaders()), String.class).getBody();
    }

    /**
     * Logs in again on every call and reads the token from data.token, so no token is cached
     * between requests.
     */
    private HttpHeaders jsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(restTemplate.postForObject("/api/login", Map.of("email", adminEmail, "password", adminPassword), JsonNode.class)
            .path("data").path("token").asText());
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }
}
