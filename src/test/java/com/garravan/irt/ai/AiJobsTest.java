/*
 * Drives the AI features end to end over the REST API, setting the OpenAI key and model through
 * /api/properties at the start of each test. Each test works on agents with a fresh random system
 * id, and writes the iFlows and documentation flags straight into the database. Results are
 * checked both in responses and in tables (property, ai_chat_session,
 * iflow_documentation_embedding). The MCP test reaches /api/mcp with an OAuth client-credentials
 * token and checks that the admin's login token is refused there and on /api/v1/mcp.
 */
package com.garravan.irt.ai;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ApiTest;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Jobs 26 to 30 of the AI area through the OpenAI stand-in: the bot in chat and in the Groovy IDE,
 * the tool-calling chat assistant, iFlow documentation with its embeddings (pgvector) and sync, and
 * the MCP server (/api/mcp, called with the MCP SDK client) with its REST twin /api/v1/mcp.
 */
class AiJobsTest extends ApiTest {

    /**
     * A minimal Groovy script with one processData function. The parse check appends a second
     * function to it.
     */
    private static final String SCRIPT = "def Message processData(Message message) {\n    return message\n}\n";

    /**
     * Reads what the API stored, and writes rows that no endpoint creates.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @LocalServerPort
    private int port;

    /**
     * The admin credentials are needed here again because headers() logs in by itself for bodies
     * that are not JSON, which call() cannot send.
     */
    @Value("${irt.initial-admin.email}")
    private String adminEmail;

    @Value("${irt.initial-admin.password}")
    private String adminPassword;

    @Test
    void botAnswersInChatAndRewritesTheScriptInTheGroovyIde() {
        // Stores the OpenAI key and switches the bot on. The next line checks that the property
        // table does not hold the key in plain text.
        post("/api/properties", Map.of("pwdOpenAiApiKey", "sk-test", "enableGarravanBot", "true", "openAiDefaultModel", "gpt-4.1"));
        assertThat(jdbcTemplate.queryForList("select val from property where key = 'pwdOpenAiApiKey'", String.class)).doesNotContain("sk-test");
        assertThat(get("/api/garravan-bot/config").path("data").path("enableGarravanBot").asBoolean()).isTrue();

        JsonNode answer = post("/api/garravan-bot/chat", Map.of("messages", List.of(Map.of("role", "user", "content", "How to read a header?"))));
        assertThat(answer.path("data").path("content").asText()).contains("How to read a header?");
        // The IDE request names the model, the current script and the step type. The answer must
        // be of type SCRIPT_UPDATE, with a script that still defines processData.
        JsonNode ide = post("/api/garravan-bot/chat/integrated-in-groovy-ide", Map.of("model", "gpt-4.1",
            "userInstruction", "Add a log line", "currentScript", SCRIPT, "capturedMessages", List.of(),
            "functionType", "GROOVY_SCRIPT_STEP", "groovyIdeCapability", "VALUE_MAPPING"));
        assertThat(ide.path("data").path("type").asText()).isEqualTo("SCRIPT_UPDATE");
        assertThat(ide.path("data").path("updatedScript").asText()).contains("processData");
        // The parse endpoint takes the raw script as text/plain, so it goes through restTemplate
        // with headers() instead of call().
        HttpHeaders text = headers(MediaType.TEXT_PLAIN);
        JsonNode functions = restTemplate.exchange("/api/groovy-ide/parse", HttpMethod.POST,
            new HttpEntity<>(SCRIPT + "def String twice(String a) { a * 2 }", text), JsonNode.class).getBody();
        // In source order, processData is expected as GROOVY_SCRIPT_STEP, and the added String
        // function twice as USE_IN_MESSAGE_MAPPING.
        assertThat(functions.path("data").findValuesAsText("functionType")).containsExactly("GROOVY_SCRIPT_STEP", "USE_IN_MESSAGE_MAPPING");
    }

    @Test
    void chatAssistantCallsToolsAndKeepsItsSession() {
        post("/api/properties", Map.of("pwdOpenAiApiKey", "sk-test", "openAiDefaultModel", "gpt-4.1"));
        // The first message has no session id, so a new session is opened. The reply starting with
        // "Result of list_agents" shows that the list_agents tool ran.
        JsonNode first = post("/api/ai/chat", Map.of("message", "list agents please")).path("data");
        assertThat(first.path("message").asText()).startsWith("Result of list_agents");
        String session = first.path("chatSessionId").asText();
        // Sending the id back must continue the same session. Its row must then hold a
        // last_response_id beginning with resp_.
        JsonNode second = post("/api/ai/chat", Map.of("message", "thanks", "chatSessionId", session)).path("data");
        assertThat(second.path("chatSessionId").asText()).isEqualTo(session);
        assertThat(jdbcTemplate.queryForObject("select last_response_id from ai_chat_session where id = ?", String.class, session)).startsWith("resp_");
        // An empty message is refused, and the error text sits in the top-level message field, not
        // under data.
        assertThat(post("/api/ai/chat", Map.of("message", "")).path("message").asText()).contains("message is required");
    }

    @Test
    void documentationIsGeneratedEmbeddedAndSynchronized() throws Exception {
        post("/api/properties", Map.of("pwdOpenAiApiKey", "sk-test", "openAiDefaultModel", "gpt-4.1"));
        // Documentation is off for this agent at first, so the first generate request must report
        // "not enabled". enableDocumentation then turns it on in the database.
        String agentId = agent(false);
        String orders = iflow(agentId, "Orders"), invoices = iflow(agentId, "Invoices");
        assertThat(post("/api/iflow-documentation/generate", Map.of("agentId", agentId, "trackedObjectId", orders)).path("message").asText())
            .contains("not enabled");
        enableDocumentation(agentId);

        // Generates the Orders documentation. Its text must mention Purpose and the participant
        // name ERP_Orders that iflow() wrote into the model XML.
        post("/api/iflow-documentation/generate", Map.of("agentId", agentId, "trackedObjectId", orders));
        JsonNode documentation = get("/api/iflow-documentation/agents/" + agentId + "/trackedObjectIds/" + orders + "/documentation").path("data");
        assertThat(documentation.path("status").asText()).isEqualTo("COMPLETED");
        assertThat(documentation.path("documentationText").asText()).contains("Purpose", "ERP_Orders");
        // A second request for the unchanged Orders iFlow reports the documentation as up-to-date
        // instead of regenerating it.
        assertThat(post("/api/iflow-documentation/generate", Map.of("agentId", agentId, "trackedObjectId", orders)).path("message").asText())
            .contains("up-to-date");

        assertThat(get("/api/ai/iflow-documentation-embeddings/availability").path("data").asBoolean()).isTrue();
        // The sync runs in the background and returns a process id, which is polled below.
        String processId = post("/api/ai/iflow-documentation-embeddings/sync", Map.of("agentId", agentId)).path("data").asText();
        JsonNode sync = null;
        // Polls every 200 ms, at most 50 times (about 10 seconds), until finished is true. If it
        // never finishes, the assertions below fail on the last result.
        for (int i = 0; i < 50 && (sync == null || !sync.path("finished").asBoolean()); i++) {
            Thread.sleep(200);
            sync = get("/api/ai/iflow-documentation-embeddings/sync/result/" + processId).path("data");
        }
        // Only Invoices lacked documentation, so exactly one is regenerated. Together with Orders
        // from before, both documents and both embeddings must be complete.
        assertThat(sync.path("docsRegenerated").asInt()).isEqualTo(1);
        assertThat(sync.path("failedCount").asInt()).isZero();
        JsonNode stats = get("/api/iflow-documentation/stats/" + agentId).path("data");
        assertThat(stats.path("completedDocs").asInt()).isEqualTo(2);
        assertThat(stats.path("completedEmbeddings").asInt()).isEqualTo(2);
        // Checks in the tables that the Invoices documentation has exactly one embedding with a
        // non-empty pgvector vector.
        assertThat(jdbcTemplate.queryForObject("select count(*) from iflow_documentation_embedding e join iflow_documentation d"
            + " on d.id = e.documentation_id where d.tracked_object_id = ? and vector_dims(e.vector_values) > 0", Integer.class, invoices)).isEqualTo(1);
        // A blank agentId is rejected with an error message.
        assertThat(post("/api/ai/iflow-documentation-embeddings/sync", Map.of("agentId", "")).path("message").asText()).contains("agentId is required");
    }

    @Test
    void mcpClientUsesTheFiveToolsWithAnOauthClientToken() throws Exception {
        post("/api/properties", Map.of("pwdOpenAiApiKey", "sk-test", "openAiDefaultModel", "gpt-4.1"));
        // Documentation is enabled at creation, so generate works at once and Orders is documented
        // before the searches below.
        String agentId = agent(true);
        String systemId = jdbcTemplate.queryForObject("select system_id from agent where id = ?", String.class, agentId);
        String orders = iflow(agentId, "Orders");
        post("/api/iflow-documentation/generate", Map.of("agentId", agentId, "trackedObjectId", orders));
        // Creates an OAuth client with the IRTMcpReader role. The response carries the client id
        // and secret used for the client-credentials grant.
        JsonNode client = post("/api/irt-oauth-client", Map.of("clientName", "mcp-" + systemId, "roles", List.of("IRTMcpReader"))).path("data");
        String token = oauthToken(client.path("clientId").asText(), client.path("clientSecret").asText());
        // A wrong secret must yield no access_token, which oauthToken returns as null.
        assertThat(oauthToken(client.path("clientId").asText(), "wrong")).isNull();

        // The MCP transport targets the server on the random port and adds the client's bearer
        // token to every request.
        HttpClientStreamableHttpTransport transport = HttpClientStreamableHttpTransport.builder("http://localhost:" + port)
            .endpoint("/api/mcp").customizeRequest(request -> request.header("Authorization", "Bearer " + token)).build();
        try (McpSyncClient mcp = McpClient.sync(transport).build()) {
            // initialize must come before any other MCP call, and it reports the server name.
            assertThat(mcp.initialize().serverInfo().name()).isEqualTo("garravan-ai");
            // Exactly these five tools, in any order, so an added tool fails the test.
            assertThat(mcp.listTools().tools()).extracting(McpSchema.Tool::name).containsExactlyInAnyOrder(
                "list_agents", "search_iflows", "get_iflow_dependencies", "list_iflow_versions", "compare_iflow_versions");
            // Each tool result is checked for the ids it should name: the agent by system name,
            // Orders by exact name and by semantic query, an empty parents list for Orders, and
            // its version 1.0.0.
            assertThat(tool(mcp, "list_agents", Map.of("agentSystemNames", List.of(systemId)))).contains(agentId);
            assertThat(tool(mcp, "search_iflows", Map.of("agentSystemName", systemId, "names", List.of(systemId + "_Orders")))).contains(orders);
            assertThat(tool(mcp, "search_iflows", Map.of("agentSystemName", systemId, "semanticQuery", "orders from the ERP"))).contains(orders);
            assertThat(tool(mcp, "get_iflow_dependencies", Map.of("agentId", agentId, "iflowIds", List.of(orders)))).contains("\"parents\":[]");
            assertThat(tool(mcp, "list_iflow_versions", Map.of("agentSystemName", systemId, "iflowName", systemId + "_Orders"))).contains("1.0.0");
            // An empty target version id makes compare_iflow_versions answer with invalid_input in
            // its text instead of failing the call.
            assertThat(tool(mcp, "compare_iflow_versions", Map.of("sourceVersionId", orders, "targetVersionId", ""))).contains("invalid_input");
        }

        HttpHeaders clientHeaders = new HttpHeaders();
        clientHeaders.setContentType(MediaType.APPLICATION_JSON);
        clientHeaders.setBearerAuth(token);
        // The REST twin accepts the same OAuth token and arguments and must return only the one
        // matching agent.
        JsonNode agents = restTemplate.exchange("/api/v1/mcp/list-agents", HttpMethod.POST,
            new HttpEntity<>(Map.of("agentSystemNames", List.of(systemId)), clientHeaders), JsonNode.class).getBody();
        assertThat(agents.findValuesAsText("id")).containsExactly(agentId);
        // The admin's login token from call() is refused with 403 on the REST twin and on the MCP
        // endpoint itself.
        assertThat(call(HttpMethod.POST, "/api/v1/mcp/list-agents", Map.of()).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.POST, "/api/mcp", Map.of("jsonrpc", "2.0", "id", 1, "method", "initialize")).getStatusCode())
            .isEqualTo(HttpStatus.FORBIDDEN);
    }

    private static String tool(McpSyncClient mcp, String name, Map<String, Object> arguments) {
        McpSchema.CallToolResult result = mcp.callTool(new McpSchema.CallToolRequest(name, arguments));
        // Assumes the first content item is text; any other content type throws
        // ClassCastException.
        return ((McpSchema.TextContent) result.content().getFirst()).text();
    }

    private String oauthToken(String clientId, String secret) {
        HttpHeaders form = new HttpHeaders();
        form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        form.setBasicAuth(clientId, secret);
        // Form body with grant_type=client_credentials. The client id and secret go in the Basic
        // header.
        LinkedMultiValueMap<String, String> body = new LinkedMultiValueMap<>(Map.of("grant_type", List.of("client_credentials")));
        // asText(null) turns a missing access_token into null, which is how a refused token
        // request is recognised.
        return restTemplate.postForObject("/oauth/token", new HttpEntity<>(body, form), JsonNode.class).path("access_token").asText(null);
    }

    /** Headers of a session of the admin, for bodies that are not JSON. */
    private HttpHeaders headers(MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        // Logs in again on every call, because ApiTest keeps its token private.
        headers.setBearerAuth(restTemplate.postForObject("/api/login", Map.of("email", adminEmail, "password", adminPassword), JsonNode.class)
            .path("data").path("token").asText());
        return headers;
    }

    /** A CPI agent of its own, optionally with the iFlow documentation enabled (no endpoint edits these agent settings). */
    private String agent(boolean documentation) {
        // "AI" plus the first 8 hex characters of a random UUID, upper-cased, keeps the agents of
        // different tests apart.
        String systemId = "AI" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        // Creates an Integration Suite agent whose URL points at STAND_IN:STAND_IN_PORT, and reads
        // the new id from data.id.
        String id = post("/api/agent-smart-configuration/create", Map.of("systemId", systemId,
            "url", "http://" + STAND_IN + ":" + STAND_IN_PORT, "integrationSuite", true)).path("data").path("id").asText();
        if (documentation) {
            enableDocumentation(id);
        }
        return id;
    }

    private void enableDocumentation(String agentId) {
        // Merges both documentation flags into the JSON text of additional_data with jsonb ||,
        // keeping the other settings, and casts the result back to text.
        jdbcTemplate.update("update agent set additional_data = (additional_data::jsonb"
            + " || '{\"enableIFlowDocumentation\":true,\"enableIFlowDocumentationEmbedding\":true}')::text where id = ?", agentId);
    }

    /** A tracked iFlow with its model XML, as the synchronization of the agent keeps it. */
    private String iflow(String agentId, String name) {
        String organizationId = jdbcTemplate.queryForObject("select organization_id from agent where id = ?", String.class, agentId);
        String systemId = jdbcTemplate.queryForObject("select system_id from agent where id = ?", String.class, agentId);
        // The iFlow is named "<systemId>_<name>", which is the name the MCP searches use.
        String payloadId = UUID.randomUUID().toString(), id = UUID.randomUUID().toString(), iflowName = systemId + "_" + name;
        // A minimal BPMN model with one collaboration named after the iFlow and one participant
        // "ERP_<name>", which the generated documentation is expected to mention.
        String xml = "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"><bpmn2:collaboration id=\"Collaboration_1\" name=\""
            + iflowName + "\"><bpmn2:participant id=\"Participant_1\" name=\"ERP_" + name + "\"/></bpmn2:collaboration></bpmn2:definitions>";
        // Stores the XML uncompressed as the tracked object's payload, in the agent's
        // organization.
        jdbcTemplate.update("insert into blob_store_entry(id, organization_id, entry_type, payload, compressed, creation_date)"
            + " values (?, ?, 'TRACKED_OBJECT_PAYLOAD', ?, false, now())", payloadId, organizationId, xml.getBytes());
        // The row reuses its own id as group_id and the iFlow name as external_id. Its version
        // 1.0.0 is what list_iflow_versions is expected to report.
        jdbcTemplate.update("insert into tracked_object(id, organization_id, agent_id, name, displayed_name, object_type, version, group_id,"
            + " external_id, creation_date, last_change_date, deleted, payload_id) values (?, ?, ?, ?, ?, 'CPI_IFLOW', '1.0.0', ?, ?, now(), now(), false, ?)",
            id, organizationId, agentId, iflowName, iflowName, id, iflowName, payloadId);
        // The tracked object id, which the tests pass as trackedObjectId and as an MCP iFlow or
        // version id.
        return id;
    }
}
