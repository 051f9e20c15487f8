/*
 * Exposes the search_iflows tool: execute turns the loosely typed arguments into an
 * IflowSearchQuery, runs it through IflowSearchCapabilityService for the caller's organization,
 * and maps both matched results and alternative candidates to DTO items carrying UI links. The
 * status depends on the result list alone, so a response can be not_found yet still hold
 * candidates. DESCRIPTION and SCHEMA state the argument names and response shape, and execute
 * reads the same keys, so a renamed property must change in all three places. Authorization, error
 * wrapping and JSON serialization come from AbstractToolHandler.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowSearchCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowSearchQuery;
import com.garravan.irt.ai.domain.iflow.IflowSearchResponse;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.IflowCandidateItem;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.IflowResultItem;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.IflowSearchToolData;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class IflowSearchToolHandler extends AbstractToolHandler {

    /**
     * getToolName returns this value, so it is also the name the profile's allowed-tool list must
     * contain for a call to reach execute.
     */
    public static final String TOOL_NAME = "search_iflows";
    /**
     * Its response contract matches execute: success when results are non-empty, not_found
     * otherwise, with returnedCount equal to the number of results.
     */
    public static final String DESCRIPTION = """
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
            - Do not inherit agentSystemName, agentId, or any other search filters from previous queries unless the user explicitly refers to the previous scope, for example: "in the same agent", "from those results", or "within figafpartner".
            - Each user query must be interpreted independently unless the user explicitly requests continuation of the previous scope.
            - Use names only for exact or partial iFlow name lookup.
            - Use semanticQuery for natural-language requests about iFlow purpose, behavior, or functionality.
            - Requests such as "find iFlows that send message events", "find iFlows that use splitters", or "find iFlows used for retries" must use semanticQuery, not names.
            - Set includeDescription=true only when the user explicitly asks for details, summary, description, explanation, or what the iFlow does.
            - Present results that are relevant to the user's request directly using the url field when available. Do not suggest follow-up actions or alternative queries.
            - When a result includes a description, evaluate that description against the user's request and present only the iFlows whose description genuinely matches the intent; omit results whose description does not fit. Order the presented iFlows with the best-fitting match first.
            - Do NOT use this tool for version-related requests (compare versions, list versions, version history). \
              Use list_iflow_versions and compare_iflow_versions instead.
            """;
    /**
     * All properties are optional; omitted arrays become empty lists, omitted strings null, and a
     * missing includeDescription false.
     */
    public static final String SCHEMA = """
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
            """;

    private final IflowSearchCapabilityService iflowSearchCapabilityService;
    private final GarravanObjectLinkBuilder linkBuilder;

    /**
     * The AI object mapper injected here is handed to the base class, which uses it both for the
     * date conversion below and for serializing responses.
     */
    public IflowSearchToolHandler(
            AiAuthorizationService authorizationService,
            AiObjectMapper objectMapper,
            IflowSearchCapabilityService iflowSearchCapabilityService,
            GarravanObjectLinkBuilder linkBuilder) {
        super(authorizationService, objectMapper);
        this.iflowSearchCapabilityService = iflowSearchCapabilityService;
        this.linkBuilder = linkBuilder;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        // Arguments are logged before any parsing, so they appear even when a conversion below
        // throws.
        log.debug(
                "#execute: organizationId={}, args={}",
                profile.getOrganizationId(),
                args
        );
        // A blank or missing date string means no date filter; otherwise Jackson converts the
        // string to a Date, and text it cannot parse throws, which handleWithProfile reports as a
        // failed tool call.
        String dateStr = getStringParam(args, "fromLastChangeDate");
        // Arguments are positional and must follow IflowSearchQuery's constructor order: ids,
        // names, packages, date, semantic query, system name, agent id, description flag;
        // includeDescription accepts a JSON boolean or the string "true" in any case.
        IflowSearchQuery query = new IflowSearchQuery(
                getStringListParam(args, "trackedObjectIds"),
                getStringListParam(args, "names"),
                getStringListParam(args, "packageNames"),
                StringUtils.isNotBlank(dateStr) ? objectMapper.convertValue(dateStr, Date.class) : null,
                getStringParam(args, "semanticQuery"),
                getStringParam(args, "agentSystemName"),
                getStringParam(args, "agentId"),
                getBooleanParam(args, "includeDescription")
        );
        // The organization is taken from the profile, never from the arguments.
        IflowSearchResponse response = iflowSearchCapabilityService.search(query, profile.getOrganizationId());
        log.debug(
                "#execute: returnedCount={}, candidates (count)={}",
                response.results().size(),
                response.candidates().size()
        );
        // Results and candidates are mapped separately, each item built together with the shared
        // link builder.
        List<IflowResultItem> results = response.results().stream()
                .map(result -> IflowResultItem.from(result, linkBuilder))
                .toList();
        List<IflowCandidateItem> candidates = response.candidates().stream()
                .map(candidate -> IflowCandidateItem.from(candidate, linkBuilder))
                .toList();
        // returnedCount counts results only, so three candidates and no results give returnedCount
        // 0.
        IflowSearchToolData data = new IflowSearchToolData(results, candidates, results.size());
        // With no results the response is built directly so the data, and with it any candidates,
        // stays attached under status not_found.
        if (results.isEmpty()) {
            return new ToolResponse<>("not_found", data, null);
        }
        return ToolResponse.success(data);
    }

}
