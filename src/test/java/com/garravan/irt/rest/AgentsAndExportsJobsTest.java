/*
 * Exercises agent onboarding against a simulated tenant at TENANT: agent creation, public, message
 * and web API configuration, connection tests, runtime profiles and version history read from the
 * tenant, SAML signing for the agent's IdP client, and CSV exports and token download links. The
 * agent helper creates each agent and checks its public API first, so every test starts from an
 * agent whose check has passed. The tenant helper posts entries straight into the tenant's OData
 * workspace store, which the application later reads. The csv helper logs in as the configured
 * initial admin for every export.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ApiTest;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Job 1 (connect and configure CPI agents: smart configuration, connection tests, edge runtimes,
 * version history, IdP signing) and job 38 (CSV reports, temporary links and their downloads).
 */
class AgentsAndExportsJobsTest extends ApiTest {

    /** The stand-in's HTTP port (the property the stand-in program reads too). */
    private static final String TENANT = "http://" + STAND_IN + ":" + Integer.getInteger("stubs.http.port", STAND_IN_PORT);

    /**
     * Used to read ids that no answer here returns, such as the composite landscape behind an
     * agent.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The initial admin's credentials from configuration, which csv uses to get its own bearer
     * token.
     */
    @Value("${irt.initial-admin.email}")
    private String adminEmail;

    @Value("${irt.initial-admin.password}")
    private String adminPassword;

    @Test
    void agentIsCreatedConfiguredTestedUpdatedAndDeleted() {
        // AG followed by the first eight UUID characters in upper case, for example AG1A2B3C4D, so
        // the system id is short and new on every run.
        String systemId = "AG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        String id = agent(systemId);
        // The message API configuration stores its derived settings as a JSON string in
        // additionalData. The check is therefore a substring match on that string, expecting the
        // processing host 127.0.0.1.
        assertThat(post("/api/agent-smart-configuration/iflow-messages-api-configuration", Map.of("agentId", id, "apiUrl", TENANT))
            .path("data").path("additionalData").asText()).contains("\"messageProcessingHost\":\"127.0.0.1\"");
        assertThat(post("/api/agent-smart-configuration/web-api-configuration", Map.of("agentId", id, "apiAccessMode", "S_USER",
            "username", "webuser", "password", "pw")).path("data").path("username").asText()).isEqualTo("webuser");
        // Creates a sample composite landscape from the agent under a fixed name, which the CSV
        // test also looks for.
        assertThat(post("/api/agent-smart-configuration/" + id + "/sample-composite-landscape", Map.of()).path("message").asText())
            .isEqualTo("Composite Landscape sampledev->sampleqa is successfully created");

        // The test result for the single agent lists three tests in a fixed order, so
        // containsExactly checks the order as well as the statuses.
        JsonNode tests = post("/api/agents/test-configuration", List.of(id)).path("data").path("entries").get(0).path("tests");
        assertThat(tests.findValuesAsText("status")).containsExactly("SUCCESS", "SUCCESS", "INFORMATION");

        JsonNode stored = get("/api/agents/" + id).path("data");
        // On read the stored password is masked as SECURED.
        assertThat(stored.path("password").asText()).isEqualTo("SECURED");
        // The whole stored agent, masked password included, is sent back with only the username
        // changed.
        Map<String, Object> changed = objectMapper.convertValue(stored, Map.class);
        changed.put("username", "otheruser");
        assertThat(put("/api/agents", changed).path("message").asText()).isEqualTo("Agent " + systemId + " is successfully updated");
        assertThat(get("/api/agents/" + id).path("data").path("username").asText()).isEqualTo("otheruser");
        // The same map is reused, so the empty systemId is its only difference from the update
        // that was accepted.
        changed.put("systemId", "");
        assertThat(put("/api/agents", changed).path("message").asText()).isEqualTo("System id of the agent must not be empty");

        // After the delete, reading by id answers with a message instead of data.
        delete("/api/agents/" + id);
        assertThat(get("/api/agents/" + id).path("message").asText()).isEqualTo("Cannot find agent with id " + id);
    }

    @Test
    void wrongAgentSettingsAreRefused() {
        String systemId = "AG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        String id = agent(systemId);
        // The agent helper already created this systemId, so a second create is refused as a
        // duplicate.
        assertThat(post("/api/agent-smart-configuration/create", Map.of("systemId", systemId, "url", TENANT)).path("message").asText())
            .isEqualTo("Agent with system id " + systemId + " already exists");
        assertThat(post("/api/agent-smart-configuration/create", Map.of("systemId", "", "url", TENANT)).path("message").asText())
            .isEqualTo("System id of the agent must not be empty");
        // Appending X avoids the duplicate check, so only the unparsable URL causes the refusal.
        assertThat(post("/api/agent-smart-configuration/create", Map.of("systemId", systemId + "X", "url", "tenant")).path("message").asText())
            .startsWith("Can't parse URL");
        assertThat(post("/api/agent-smart-configuration/public-api-configuration", publicApi(id, "http://127.0.0.1:1")).path("message").asText())
            .startsWith(systemId + ": Error while accessing Public API").contains("Connection refused");
        // In CUSTOM_IDP mode an SSO URL with a logout path is refused.
        assertThat(post("/api/agent-smart-configuration/web-api-configuration", Map.of("agentId", id, "apiAccessMode", "CUSTOM_IDP",
            "ssoUrl", "https://idp.example/SingleLogout/x")).path("message").asText()).startsWith("Wrong SSO Url");
        assertThat(get("/api/agents/nope/runtime-profiles").path("message").asText()).isEqualTo("Cannot find agent with id nope");
    }

    @Test
    void edgeRuntimesAndBuildVersionsComeFromTheTenant() {
        String id = agent("AG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        String edge = "edge-" + UUID.randomUUID();
        // Two edge runtime locations are seeded on the tenant, one Active and one Stopped. Only
        // the active one may appear among the profiles.
        tenant("RuntimeLocations", Map.of("id", edge, "displayName", "Edge", "typeId", "neuronedge", "state", "Active"));
        tenant("RuntimeLocations", Map.of("id", edge + "-off", "typeId", "neuronedge", "state", "Stopped"));
        JsonNode profiles = get("/api/agents/" + id + "/runtime-profiles").path("data");
        // The iflmap profile comes first, ahead of the tenant's edge runtimes.
        assertThat(profiles.get(0).path("id").asText()).isEqualTo("iflmap");
        assertThat(profiles.findValuesAsText("id")).contains(edge).doesNotContain(edge + "-off");
        assertThat(get("/api/agents/" + id + "/edge-integration-cell-runtimes").path("data").findValuesAsText("id")).contains(edge);

        // The history may already hold versions, so its size before the new build becomes the
        // baseline known.
        int known = get("/api/agent-version-history/agent/" + id).path("data").size();
        String build = "6.99." + UUID.randomUUID().toString().substring(0, 6);
        // After a new build number is published on the tenant, the next read appends it. For
        // example, with known 2 the history has 3 entries and the new build sits at index 2.
        tenant("BuildNumbers", Map.of("buildNumber", build));
        JsonNode history = get("/api/agent-version-history/agent/" + id).path("data");
        assertThat(history.size()).isEqualTo(known + 1);
        assertThat(history.get(known).path("version").asText()).isEqualTo(build);
        // A further read adds nothing, so the same build is not recorded twice.
        assertThat(get("/api/agent-version-history/agent/" + id).path("data").size()).isEqualTo(known + 1);
    }

    @Test
    void idpClientOfTheAgentGetsASignedSamlResponse() throws Exception {
        String id = agent("AG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        // CUSTOM_IDP mode creates an IdP API client whose id and encrypted secret sit inside the
        // additionalData JSON string, so that string is parsed a second time.
        JsonNode additionalData = objectMapper.readTree(post("/api/agent-smart-configuration/web-api-configuration", Map.of("agentId", id,
            "apiAccessMode", "CUSTOM_IDP", "ssoUrl", "https://idp.example/saml/SSO/alias/irt")).path("data").path("additionalData").asText());
        String clientId = additionalData.path("idpApiClientId").asText();
        // The secret is stored encrypted. Decrypting it with the application's cipher gives the
        // value that the token endpoint accepts.
        String secret = GarravanCipher.create().decrypt(additionalData.path("idpApiClientSecret").asText());

        HttpHeaders form = new HttpHeaders();
        form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        form.setBasicAuth(clientId, secret);
        LinkedMultiValueMap<String, String> grant = new LinkedMultiValueMap<>(Map.of("grant_type", List.of("client_credentials")));
        // A client_credentials token for the IdP client, which then serves as the bearer token on
        // the signing endpoint.
        String token = restTemplate.postForObject("/oauth/token", new HttpEntity<>(grant, form), JsonNode.class).path("access_token").asText();
        HttpHeaders client = new HttpHeaders();
        client.setBearerAuth(token);
        String path = "/api/idp/sign-saml-response/" + id + "/request-7";
        // The endpoint answers with the SAML response in Base64; decoding it as UTF-8 gives the
        // XML checked next.
        String saml = new String(Base64.getDecoder().decode(
            restTemplate.exchange(path, HttpMethod.GET, new HttpEntity<>(client), String.class).getBody()), StandardCharsets.UTF_8);
        // The response must echo request-7 as InResponseTo, target the configured SSO URL, name
        // the client as subject and carry an XML signature value.
        assertThat(saml).contains("InResponseTo=\"request-7\"", "Destination=\"https://idp.example/saml/SSO/alias/irt\"",
            clientId + "@company.example", "<ds:SignatureValue>");

        // Through the helper's session instead of the client's token, the same endpoint answers
        // 403.
        assertThat(call(HttpMethod.GET, path, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // The form headers are reused with a wrong secret, and the token endpoint answers 401.
        form.setBasicAuth(clientId, "wrong");
        assertThat(restTemplate.postForEntity("/oauth/token", new HttpEntity<>(grant, form), JsonNode.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void csvExportsHoldTheRowsOfTheirLists() {
        String id = agent("AG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        post("/api/agent-smart-configuration/" + id + "/sample-composite-landscape", Map.of());
        // The landscape id appears in no answer, so it is read from the landscape rows linked to
        // this agent's items. limit 1 keeps the query to a single row even if several items of the
        // agent are linked.
        String landscape = jdbcTemplate.queryForObject("select l.composite_landscape_id from landscape l join landscape_item li"
            + " on li.landscape_id = l.id where li.agent_id = ? limit 1", String.class, id);

        // The overview comes back as an attachment whose filename starts with the export name, and
        // its body starts with a quoted CSV header.
        ResponseEntity<String> overview = csv("composite-landscape-overview/" + landscape, Map.of());
        assertThat(overview.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("attachment; filename=\"composite-landscape-overview-");
        assertThat(overview.getBody()).startsWith("\"id\",\"name\",\"platform\"").contains("sampledev->sampleqa");

        // The changes export writes a header line plus one line per object change. Two changes
        // give three lines, and the third line, at index 2, holds Invoices.
        String changes = csv("TR1/changes-overview", Map.of("objectChanges", List.of(Map.of("objectName", "Orders"), Map.of("objectName", "Invoices")))).getBody();
        assertThat(changes.lines()).hasSize(3).element(2).asString().contains("Invoices");
        // A filter that matches no test case still answers 200.
        assertThat(csv("test-cases/filter", Map.of("title", "none-" + id)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // For an unknown landscape id, the error text is in the body rather than CSV rows.
        assertThat(csv("composite-landscape-overview/nope", Map.of()).getBody()).contains("Cannot find composite landscape by id nope");
    }

    @Test
    void temporaryLinksOpenDownloadsWithoutSession() {
        // One token for the whole organization opens both downloads without any session; each
        // answers with a CSV attachment.
        String organizationToken = get("/api/token/generate-token-by-organization-id").path("data").asText();
        for (String download : List.of("/api/scenario-mapping/", "/api/anonymization-variables/")) {
            ResponseEntity<String> file = restTemplate.getForEntity(download + organizationToken, String.class);
            assertThat(file.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(file.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("attachment; filename=").endsWith(".csv\"");
        }
        // A token bound to the object id m1 is not accepted by the scenario-mapping download,
        // which answers 500.
        String objectToken = call(HttpMethod.GET, "/api/token/generate-token-by-organization-id-and-id/m1", null).getBody().path("data").asText();
        assertThat(restTemplate.getForEntity("/api/scenario-mapping/" + objectToken, String.class).getStatusCode())
            .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // A random id on the test-data download also answers 500.
        assertThat(restTemplate.getForEntity("/api/message/test-data/" + UUID.randomUUID(), String.class).getStatusCode())
            .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // Tokens for an id collection and for an object comparison are refused, with
        // LicenseException as the errorType.
        assertThat(call(HttpMethod.GET, "/api/token/generate-token-by-ids-collection/a,b", null).getBody().path("errorType").asText())
            .isEqualTo("LicenseException");
        assertThat(call(HttpMethod.GET, "/api/token/generate-token-for-objects-comparison/first-object/a/second-object/b", null)
            .getBody().path("errorType").asText()).isEqualTo("LicenseException");
    }

    /** A CPI agent on the stand-in tenant with its public API configured. */
    private String agent(String systemId) {
        // Creates the agent on TENANT and right away configures its public API there. The exact
        // success message shows that the tenant accepted the client credentials.
        String id = post("/api/agent-smart-configuration/create", Map.of("systemId", systemId, "url", TENANT, "integrationSuite", true))
            .path("data").path("id").asText();
        assertThat(post("/api/agent-smart-configuration/public-api-configuration", publicApi(id, TENANT)).path("message").asText())
            .isEqualTo("Public API connection is successfully checked");
        return id;
    }

    private static Map<String, Object> publicApi(String agentId, String url) {
        // API_KEY access with a fixed client id and secret against TENANT's token endpoint. Only
        // the API URL varies, so a caller can point it at a host that cannot be reached.
        return Map.of("agentId", agentId, "apiAccessMode", "API_KEY", "apiUrl", url, "apiTokenUrl", TENANT + "/oauth/token",
            "apiClientId", "cid", "apiClientSecret", "secret");
    }

    /** Adds an entry to the stand-in tenant's workspace store. */
    private static void tenant(String entitySet, Map<String, String> entry) {
        // JSON content type so that the tenant parses the entry. A separate RestTemplate is used
        // because the target lies outside the application.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        new RestTemplate().postForObject(TENANT + "/itspaces/odata/1.0/workspace.svc/" + entitySet, new HttpEntity<>(entry, headers), String.class);
    }

    private ResponseEntity<String> csv(String export, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Logs in on every call, so each export runs under a fresh admin token.
        headers.setBearerAuth(restTemplate.postForObject("/api/login", Map.of("email", adminEmail, "password", adminPassword), JsonNode.class)
            .path("data").path("token").asText());
        // The export is a POST with a JSON body. The answer is read as a String because it is
        // either CSV text or error text.
        return restTemplate.exchange("/api/csv-export/" + export, HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
    }
}
