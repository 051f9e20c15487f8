/*
 * Exposes a tool that lists the version history of one iFlow, found either by tracked object id or
 * by name and optionally narrowed by agent system name. execute rejects the call when both id and
 * name are blank. It then asks the version capability service to resolve the iFlow and list its
 * versions in one call, using the organization from the authorization profile. The service's
 * resolution status selects one of three responses: success with the version list and its url,
 * disambiguation with candidate iFlows each carrying its own url, or not_found. The link builder
 * is shared by the success and disambiguation paths.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowVersionCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowVersionListResult;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.IflowCandidateDisambiguationItem;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.IflowVersionListItem;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.VersionListDisambiguationResponse;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IflowVersionListToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "list_iflow_versions";
    public static final String DESCRIPTION = """
            List all available versions of an iFlow.

            Provide iflowId (tracked object ID from a previous search_iflows result) or iflowName to get the version history. Use agentSystemName to scope the lookup when the same name exists on multiple agents.

            If multiple iFlows match the name, the response includes candidates with agentSystemName and url. Present them to the user, then call again with the selected iflowId.

            Result requirements:
            - When url is present, render as: iflowName — url (show the full url so the user can open it). If url is missing, render iflowName.
            - Disambiguation candidates: when url is present, render as: name — agentSystemName — url. If url is missing, render: name — agentSystemName.

            Response contract:
            - status "invalid_input": neither iflowId nor iflowName provided.
            - status "success": resolved. data contains the version list.
            - status "disambiguation_required": multiple iFlows match the name.   candidates contains selectable alternatives with agentSystemName.
            - status "not_found": the iFlow could not be found.""";

    /**
     * No property is listed as required, because either iflowId or iflowName is enough on its own.
     * The at-least-one rule is enforced in execute instead.
     */
    public static final String SCHEMA = """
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
            """;

    private final IflowVersionCapabilityService versionService;
    /**
     * Used in this handler only to build urls, for the success payload and for each disambiguation
     * candidate.
     */
    private final GarravanObjectLinkBuilder linkBuilder;

    public IflowVersionListToolHandler(
        AiAuthorizationService authorizationService,
        AiObjectMapper objectMapper,
        IflowVersionCapabilityService versionService,
        GarravanObjectLinkBuilder linkBuilder)
    {
        super(authorizationService, objectMapper);
        this.versionService = versionService;
        this.linkBuilder = linkBuilder;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        String organizationId = profile.getOrganizationId();
        String iflowId = getStringParam(args, "iflowId");
        String iflowName = getStringParam(args, "iflowName");
        String agentSystemName = getStringParam(args, "agentSystemName");

        log.debug("#execute: iflowId={}, iflowName={}, agentSystemName={}, organizationId={}",
            iflowId, iflowName, agentSystemName, organizationId);

        // A call is rejected only when both identifiers are blank, and agentSystemName alone does
        // not count. For example, iflowName "Orders" with no iflowId passes, while agentSystemName
        // "A1" with neither id nor name returns invalid_input.
        if (StringUtils.isBlank(iflowId) && StringUtils.isBlank(iflowName)) {
            return ToolResponse.invalidInput("Provide iflowId or iflowName to list versions.");
        }

        // iflowId and iflowName are both passed through even when both are set, so which one takes
        // effect is decided inside the service. The trailing false is a fixed argument.
        IflowVersionListResult result = versionService.listVersions(
            iflowId, iflowName, agentSystemName, organizationId, false
        );

        // A switch expression with no default compiles only while every constant of the status
        // enum has a case, so adding a status forces a new branch here. A null status would throw
        // NullPointerException.
        return switch (result.getResolutionStatus()) {
            case RESOLVED -> {
                log.debug("#execute: resolved, versions (count)={}", result.getVersions().size());
                yield ToolResponse.success(IflowVersionListItem.from(result, linkBuilder));
            }
            case MULTIPLE_MATCHES -> {
                log.debug("#execute: multiple matches, candidates (count)={}", result.getCandidates().size());
                // Each candidate gets its own url, so the user can pick one and call again with
                // its trackedObjectId as iflowId.
                List<IflowCandidateDisambiguationItem> items = result.getCandidates().stream()
                    .map(c -> IflowCandidateDisambiguationItem.from(c, linkBuilder))
                    .toList();
                yield ToolResponse.disambiguationRequired(
                    new VersionListDisambiguationResponse(items)
                );
            }
            case NOT_FOUND -> {
                log.debug("#execute: not found");
                // not_found carries only an error message, so no data key appears in the
                // serialized response.
                yield ToolResponse.notFound("No iFlow found matching the provided identifier.");
            }
        };
    }
}
