/*
 * Exposes a tool that compares two iFlow versions for the caller's organization. execute reads the
 * two version ids from the tool arguments. It rejects the call with an invalid_input response when
 * either id is blank. Otherwise it passes both ids, plus the organization id from the
 * authorization profile, to the version capability service and wraps the result in a success
 * response. The handler keeps no state beyond the injected service, and the name, description and
 * schema constants describe the tool to callers.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowVersionCapabilityService;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IflowVersionDiffToolHandler extends AbstractToolHandler {

    /**
     * Returned by getToolName, so this string is what identifies this handler among the tool
     * handlers.
     */
    public static final String TOOL_NAME = "compare_iflow_versions";
    public static final String DESCRIPTION = """
            Compare two specific versions of an iFlow and return the diff.

            Requires sourceVersionId and targetVersionId — version UUIDs obtained from a previous list_iflow_versions call.

            Response contract:
            - status "invalid_input": sourceVersionId or targetVersionId not provided.
            - status "success": data contains the version diff.""";

    /**
     * JSON Schema that marks both ids as required. execute still checks them itself, because
     * isBlank also rejects empty or whitespace-only strings that a plain string type would accept.
     */
    public static final String SCHEMA = """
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
            """;

    private final IflowVersionCapabilityService iflowVersionCapabilityService;

    public IflowVersionDiffToolHandler(
        AiAuthorizationService authorizationService,
        AiObjectMapper objectMapper,
        IflowVersionCapabilityService iflowVersionCapabilityService
    ) {
        super(authorizationService, objectMapper);
        this.iflowVersionCapabilityService = iflowVersionCapabilityService;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        String organizationId = profile.getOrganizationId();
        String sourceVersionId = getStringParam(args, "sourceVersionId");
        String targetVersionId = getStringParam(args, "targetVersionId");

        // Logged before validation, so rejected calls also leave a trace of the raw ids received.
        log.debug("#execute: sourceVersionId={}, targetVersionId={}, organizationId={}",
            sourceVersionId, targetVersionId, organizationId);

        // isBlank treats null, "" and "   " alike, so a missing argument and an empty one both
        // stop here before the service is called.
        if (StringUtils.isBlank(sourceVersionId) || StringUtils.isBlank(targetVersionId)) {
            return ToolResponse.invalidInput("Provide both sourceVersionId and targetVersionId to compare.");
        }

        // The organization id comes from the profile rather than from args, so it cannot be chosen
        // through the tool input. The trailing false is passed as a fixed value on every call.
        return ToolResponse.success(
            iflowVersionCapabilityService.compareVersions(sourceVersionId, targetVersionId, organizationId, false)
        );
    }
}
