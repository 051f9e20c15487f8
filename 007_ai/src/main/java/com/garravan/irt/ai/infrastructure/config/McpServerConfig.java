/*
 * Exposes an MCP server over streamable HTTP at /api/mcp inside the Spring MVC application. One
 * transport provider feeds two beans: the router bean, which maps the endpoint, and the
 * synchronous server, which registers five tools, each with a description, a JSON input schema and
 * a handler. An Origin allow-list filter runs ahead of the endpoint. On every tool call the MCP
 * session id is looked up in McpSessionAuthStore, and the stored profile goes to the handler with
 * the call's arguments. A profile must therefore be bound to the session before any tool runs;
 * otherwise the call returns an error result.
 */
package com.garravan.irt.ai.infrastructure.config;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.mcp.tool.AbstractToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.AgentListToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowDependencyToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowSearchToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowVersionDiffToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowVersionListToolHandler;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.WebMvcStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

@Slf4j
@Configuration
@RequiredArgsConstructor
public class McpServerConfig {

    /**
     * Only read here, through getProfile, once per tool call. Its entries expire one hour after
     * creation and the cache holds at most 1,000 sessions, so a call on an expired or evicted
     * session gets the reconnect error in createSpec.
     */
    private final McpSessionAuthStore sessionAuthStore;
    /**
     * Source of the Origin allow-list; read once, when the filter bean is created.
     */
    private final McpProperties mcpProperties;

    /**
     * Streamable HTTP transport provider for the MCP endpoint at /api/mcp.
     */
    @Bean
    public WebMvcStreamableServerTransportProvider mcpTransportProvider() {
        return WebMvcStreamableServerTransportProvider.builder()
            .jsonMapper(McpJsonDefaults.getMapper())
            .mcpEndpoint("/api/mcp")
            .build();
    }

    /**
     * Registers the transport provider's router functions under /api/mcp.
     */
    @Bean
    public RouterFunction<ServerResponse> mcpRouterFunction(WebMvcStreamableServerTransportProvider transportProvider) {
        // Publishing the provider's router function as a bean is what lets Spring MVC dispatch
        // requests on the endpoint to the transport. Without it the path has no handler, even
        // though the server bean exists.
        return transportProvider.getRouterFunction();
    }

    /**
     * Rejects MCP requests with Origin headers not in the configured allow-list
     * before they reach the transport layer.
     * Requests with no Origin, or when the allow-list is empty, are passed through.
     */
    @Bean
    public FilterRegistrationBean<OncePerRequestFilter> mcpOriginFilter() {
        // Fetched once at bean creation and captured by the anonymous filter below, so every
        // request is checked against this same set object.
        final var allowedOrigins = mcpProperties.getAllowedOriginsSet();

        // A registration bean rather than a bare Filter bean, so the URL pattern and order can be
        // set before the container installs the filter.
        FilterRegistrationBean<OncePerRequestFilter> registration = new FilterRegistrationBean<>();
        // OncePerRequestFilter runs doFilterInternal at most once per request, even when the
        // request is forwarded or dispatched again inside the container.
        registration.setFilter(new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(@NonNull HttpServletRequest request,
                                            @NonNull HttpServletResponse response,
                                            @NonNull FilterChain filterChain) throws ServletException, IOException {
                // getHeader returns null when the client sent no Origin header, which is the
                // pass-through case below.
                String origin = request.getHeader("Origin");
                // Rejects only when all three conditions hold. Traced with an allow-list holding
                // origin A: Origin A passes, Origin B is rejected, and a request with no Origin
                // header passes. With an empty allow-list every request passes whatever its
                // Origin. The match uses the set's own contains, so the header must equal an entry
                // exactly as that set compares strings.
                if (origin != null && !allowedOrigins.isEmpty() && !allowedOrigins.contains(origin)) {
                    log.warn("#mcpOriginFilter: rejected request with Origin={}", origin);
                    // sendError sets status 403 with the message and commits the response. The
                    // return then skips filterChain, so neither later filters nor the transport
                    // see the request.
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Origin not allowed");
                    return;
                }
                // Accepted requests continue down the chain unchanged; this filter never alters
                // the request or the response.
                filterChain.doFilter(request, response);
            }
        });
        // Covers the endpoint path itself and everything below it, because a servlet path-prefix
        // pattern also matches the bare prefix.
        registration.addUrlPatterns("/api/mcp/*");
        // Filters run in ascending order value, so -50 puts this check ahead of every registered
        // filter with a higher value, including those left at the default lowest precedence.
        registration.setOrder(-50);
        // Spring Boot installs the returned registration, not the filter object on its own.
        return registration;
    }

    /**
     * Registers {@link McpAuthCaptureFilter} but disables it here so that
     * Spring Boot does not register it as a servlet filter on its own.
     */
    @Bean
    public FilterRegistrationBean<McpAuthCaptureFilter> mcpAuthCaptureFilterRegistration(McpAuthCaptureFilter filter) {
        // Wraps the injected filter bean. Without a registration, Spring Boot would register any
        // Filter bean itself and apply it to every request.
        FilterRegistrationBean<McpAuthCaptureFilter> registration = new FilterRegistrationBean<>(filter);
        // With enabled set to false, the container never invokes the filter through this
        // registration, so the filter runs only where other code calls it directly.
        registration.setEnabled(false);
        // Returned so the container sees this disabled registration for the filter bean and skips
        // its automatic one.
        return registration;
    }

    /**
     * Creates the synchronous MCP server with the registered tools.
     */
    @Bean
    public McpSyncServer mcpSyncServer(
        WebMvcStreamableServerTransportProvider transportProvider,
        AgentListToolHandler agentListHandler,
        IflowSearchToolHandler iflowSearchHandler,
        IflowDependencyToolHandler iflowDependencyHandler,
        IflowVersionListToolHandler iflowVersionListHandler,
        IflowVersionDiffToolHandler iflowVersionDiffHandler
    ) {
        // tools(true) advertises that the tool list may change, and logging() advertises the
        // logging capability. serverInfo sets the name and version reported to clients at
        // initialization. The description and schema strings below are sent to clients as each
        // tool's contract. The statuses and fields they promise, such as success, not_found,
        // invalid_input and disambiguation_required, must keep matching what the handlers actually
        // return, or the calling model will misread results.
        return McpServer.sync(transportProvider)
            .serverInfo("garravan-ai", "1.0.0")
            .capabilities(McpSchema.ServerCapabilities.builder()
                .tools(true)
                .logging()
                .build())
            .tools(
                createSpec(
                    "list_agents",
                    """
                    List SAP CPI system agents (connections) for the current organization.

                    When no filters are provided, returns all agents.
                    Use agentIds or agentSystemNames to narrow the result to specific agents.
                    If filters match nothing, automatically falls back to returning all agents.
                    """,
                    """
                    {
                        "type": "object",
                        "properties": {
                            "agentIds": {
                                "type": "array",
                                "items": {"type": "string"},
                                "description": "Filter by specific agent IDs."
                            },
                            "agentSystemNames": {
                                "type": "array",
                                "items": {"type": "string"},
                                "description": "Filter by agent system names."
                            }
                        },
                        "required": []
                    }
                    """,
                    agentListHandler
                ),
                createSpec(
                    "search_iflows",
                    """
                    Search SAP CPI iFlows using exact filters or semanticQuery, returning the best matching results up to the requested limit if possible.

                    Exact filters:
                    - agentSystemName: scope search to a specific agent by its system name. If omitted, all agents are searched.
                    - agentId: scope search to a specific agent by its ID. Mutually exclusive with agentSystemName.
                    - trackedObjectIds: exact tracked object IDs
                    - names: exact or partial iFlow names
                    - packageNames: package names of iFlows
                    - fromLastChangeDate: changed iFlows after this date-time
                    Semantic search:
                    - semanticQuery: natural-language search by purpose, behavior, or functionality

                    Response contract:
                    - status "success": { status, data: { results: [...], candidates: [...], returnedCount: N } }
                    - status "not_found": { status, data: { results: [], candidates: [...], returnedCount: 0 } }
                      candidates contains alternative iFlow suggestions (each with name, agentSystemName, and id) the user can choose to re-search.
                      returnedCount is the number of matched results in this response (not a total count).

                    Result requirements:
                    - Every returned iFlow in results includes id, name, agentSystemName, and url (if available).
                    - When url is present, render as: iFlowName — agentSystemName — url (show the full url so the user can open it). If url is missing, render: iFlowName — agentSystemName.
                    Agent scope:
                    - If no agent is specified, all agents in the organization are searched automatically.

                    Rules:
                    - Use only filters explicitly requested by the user.
                    - Omit filters the user did not request. Do not send empty strings, empty arrays, or placeholder values for omitted filters.
                    - Do not infer omitted filters.
                    - Do not use wildcards unless the user explicitly asks for them.
                    - Do not inherit agentSystemName, agentId, or any other search filters from previous queries unless the user explicitly refers to the previous scope, for example: "in the same agent", "from those results", or "within exampletenant".
                    - Each user query must be interpreted independently unless the user explicitly requests continuation of the previous scope.
                    - Use names only for exact or partial iFlow name lookup.
                    - Use semanticQuery for natural-language requests about iFlow purpose, behavior, or functionality.
                    - Requests such as "find iFlows that send message events", "find iFlows that use splitters", or "find iFlows used for retries" must use semanticQuery, not names.
                    - Set includeDescription=true only when the user explicitly asks for details, summary, description, explanation, or what the iFlow does.
                    - Present results that are relevant to the user's request directly using the url field when available. Do not suggest follow-up actions or alternative queries.
                    - When a result includes a description, evaluate that description against the user's request and present only the iFlows whose description genuinely matches the intent; omit results whose description does not fit. Order the presented iFlows with the best-fitting match first.
                    - Do NOT use this tool for version-related requests (compare versions, list versions, version history). \
                      Use list_iflow_versions and compare_iflow_versions instead.
                    """,
                    """
                    {
                        "type": "object",
                        "properties": {
                            "agentSystemName": {
                                "type": "string",
                                "description": "Agent system name to scope the search. If omitted, all agents are searched."
                            },
                            "agentId": {
                                "type": "string",
                                "description": "Agent ID to scope the search. Mutually exclusive with agentSystemName. If omitted, all agents are searched."
                            },
                            "trackedObjectIds": {
                                "type": "array",
                                "items": {"type": "string"},
                                "description": "Explicit tracked object IDs."
                            },
                            "names": {
                                "type": "array",
                                "items": {"type": "string"},
                                "description": "Exact or partial iFlow names."
                            },
                            "packageNames": {
                                "type": "array",
                                "items": {"type": "string"},
                                "description": "Explicit package names."
                            },
                            "fromLastChangeDate": {
                                "type": "string",
                                "description": "ISO date-time. Return iFlows changed after this value."
                            },
                            "semanticQuery": {
                                "type": "string",
                                "description": "Natural-language semantic search by purpose, behavior, or functionality."
                            },
                            "includeDescription": {
                                "type": "boolean",
                                "description": "Set true only if the user explicitly asks for details, summary, description, explanation, or what the iFlow does."
                            }
                        },
                        "required": []
                    }
                    """,
                    iflowSearchHandler
                ),
                createSpec(
                    "get_iflow_dependencies",
                    """
                    Get dependency information for one or more iFlows, including parent and child objects (scripts, mappings, archives, other iFlows).

                    Input options (use one):
                    - iflowIds: tracked object IDs from a previous search_iflows result.
                    - iflowNames: iFlow names to resolve. Provide agentSystemName or agentId to narrow the scope \
                      when the same name exists on multiple agents.

                    If the user refers to iFlows from a previous search_iflows result, use the trackedObjectIds returned in that result as iflowIds.

                    Result requirements:
                    - Each dependency graph includes iflowId, iflowName, agentSystemName, and url (if available).
                    - When url is present, render as: iFlowName — agentSystemName — url (show the full url so the user can open it). If url is missing, render: iFlowName — agentSystemName.

                    Response contract:
                    - status "invalid_input": neither iflowIds nor iflowNames provided.
                    - status "success": resolved iFlows found. data contains dependency graphs.
                    - status "not_found": no iFlows could be found.""",
                    """
                    {
                        "type": "object",
                        "properties": {
                            "iflowIds": {
                                "type": "array",
                                "items": {"type": "string"},
                                "description": "Tracked object IDs of the iFlows."
                            },
                            "iflowNames": {
                                "type": "array",
                                "items": {"type": "string"},
                                "description": "iFlow names to resolve to tracked object IDs."
                            },
                            "agentSystemName": {
                                "type": "string",
                                "description": "Agent system name to scope name resolution. Mutually exclusive with agentId. If neither is provided, all agents are searched."
                            },
                            "agentId": {
                                "type": "string",
                                "description": "Agent ID to scope name resolution. Mutually exclusive with agentSystemName. If neither is provided, all agents are searched."
                            }
                        }
                    }
                    """,
                    iflowDependencyHandler
                ),
                createSpec(
                    "list_iflow_versions",
                    """
                    List all available versions of an iFlow.

                    Provide iflowId (tracked object ID from a previous search_iflows result) or iflowName to get the version history. \
                    Use agentSystemName to scope the lookup when the same name exists on multiple agents.

                    If multiple iFlows match the name, the response includes candidates with agentSystemName and url. \
                    Present them to the user, then call again with the selected iflowId.

                    Result requirements:
                    - When url is present, render as: iflowName — url (show the full url so the user can open it). If url is missing, render iflowName.
                    - Disambiguation candidates: when url is present, render as: name — agentSystemName — url. If url is missing, render: name — agentSystemName.

                    Response contract:
                    - status "invalid_input": neither iflowId nor iflowName provided.
                    - status "success": resolved. data contains the version list.
                    - status "disambiguation_required": multiple iFlows match the name. \
                      candidates contains selectable alternatives with agentSystemName.
                    - status "not_found": the iFlow could not be found.""",
                    """
                    {
                        "type": "object",
                        "properties": {
                            "iflowId": {
                                "type": "string",
                                "description": "Tracked object ID of the iFlow."
                            },
                            "iflowName": {
                                "type": "string",
                                "description": "iFlow name to resolve."
                            },
                            "agentSystemName": {
                                "type": "string",
                                "description": "Agent system name to scope the lookup. Optional unless disambiguation is needed."
                            }
                        }
                    }
                    """,
                    iflowVersionListHandler
                ),
                createSpec(
                    "compare_iflow_versions",
                    """
                    Compare two specific versions of an iFlow and return the diff.

                    Requires sourceVersionId and targetVersionId — version UUIDs obtained from a previous list_iflow_versions call.

                    Response contract:
                    - status "invalid_input": sourceVersionId or targetVersionId not provided.
                    - status "success": data contains the version diff.""",
                    """
                    {
                        "type": "object",
                        "properties": {
                            "sourceVersionId": {
                                "type": "string",
                                "description": "Tracked object ID of the source (older) version to compare."
                            },
                            "targetVersionId": {
                                "type": "string",
                                "description": "Tracked object ID of the target (newer) version to compare."
                            }
                        },
                        "required": ["sourceVersionId", "targetVersionId"]
                    }
                    """,
                    iflowVersionDiffHandler
                )
            )
            .build();
    }

    /**
     * Turns one name, description and schema string into a tool definition and binds it to a
     * handler behind a shared session check, so every tool gets the same authorization lookup. It
     * is called five times while the server bean is built; the lambda it creates runs once per
     * tool call.
     */
    private McpServerFeatures.SyncToolSpecification createSpec(String name, String description, String schema, AbstractToolHandler handler) {
        // The schema string is parsed with this mapper once, while the server bean is built,
        // rather than on each call.
        McpJsonMapper mcpJsonMapper = McpJsonDefaults.getMapper();
        // The name, description and schema are what clients see in the tool listing; the handler
        // receives none of them, only the call arguments and the profile.
        McpSchema.Tool tool = McpSchema.Tool.builder()
            .name(name)
            .description(description)
            .inputSchema(mcpJsonMapper, schema)
            .build();
        // The call handler receives the exchange, whose session id identifies the MCP session, and
        // the request, whose arguments map is passed on unchanged.
        return McpServerFeatures.SyncToolSpecification.builder()
            .tool(tool)
            .callHandler((exchange, callToolRequest) -> {
                // Resolve the per-session authorization profile and pass it directly to the handler.
                AiAuthorizationProfile profile = sessionAuthStore.getProfile(exchange.sessionId());
                // A null profile means the store has no binding for this id: it was never bound,
                // was removed, or was dropped after its one-hour lifetime or by size eviction. The
                // handler is then never reached, because there is no organization or principal to
                // pass it.
                if (profile == null) {
                    log.warn("#callHandler: no MCP session found for sessionId={}", exchange.sessionId());
                    // Returned as a tool result with isError true rather than thrown, so the
                    // client receives a normal tool response carrying the reconnect message.
                    return McpSchema.CallToolResult.builder()
                        .addTextContent("MCP session not found. Please reconnect with valid credentials.")
                        .isError(true)
                        .build();
                }

                // The profile comes only from the session binding and never from the call
                // arguments, so the arguments have no say in which organization or principal the
                // handler acts for.
                return handler.handleWithProfile(callToolRequest.arguments(), profile);
            }).build();
    }
}
