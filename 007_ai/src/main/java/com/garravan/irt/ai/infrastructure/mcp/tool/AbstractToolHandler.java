/*
 * Base for MCP tool handlers: handleWithProfile checks that the caller's profile lists this tool's
 * name, runs the subclass's execute, and serializes the returned ToolResponse to JSON text inside
 * a CallToolResult. Any exception, a denial included, becomes an error result with isError set
 * instead of propagating, and every call logs its duration in a finally block. Subclasses supply
 * getToolName and execute, and read arguments through the lenient param helpers, which turn
 * missing or mistyped values into null, false or an empty list.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.AccessDeniedException;

@Slf4j
public abstract class AbstractToolHandler {

    protected final AiAuthorizationService authorizationService;
    protected final ObjectMapper objectMapper;

    protected AbstractToolHandler(AiAuthorizationService authorizationService, ObjectMapper objectMapper) {
        this.authorizationService = authorizationService;
        this.objectMapper = objectMapper;
    }

    public abstract String getToolName();

    /**
     * The name check runs before execute, so a tool missing from getAllowedToolNames never reaches
     * subclass code; a denial is logged at warn without a stack trace, any other failure at error
     * with one.
     */
    public McpSchema.CallToolResult handleWithProfile(Map<String, Object> args, AiAuthorizationProfile profile) {
        long startTime = System.currentTimeMillis();
        try {
            if (!profile.getAllowedToolNames().contains(getToolName())) {
                throw new AccessDeniedException("Insufficient permissions to use tool: " + getToolName());
            }

            ToolResponse<?> result = execute(args, profile);
            return toResult(result);
        } catch (AccessDeniedException e) {
            log.warn(
                    "#handleWithProfile: tool={}, user={}, org={}, status=DENIED",
                    getToolName(),
                    profile.getUsername(),
                    profile.getOrganizationId()
            );
            return errorResult("Insufficient permissions: " + e.getMessage());
        } catch (Exception e) {
            log.error(
                    "#handleWithProfile: tool={}, user={}, org={}, status=FAILED",
                    getToolName(),
                    profile.getUsername(),
                    profile.getOrganizationId(),
                    e
            );
            return errorResult("Tool execution failed: " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so exactly one duration line is logged per call
            // whatever the outcome.
            long duration = System.currentTimeMillis() - startTime;
            log.info(
                    "#handleWithProfile: tool={}, user={}, org={}, duration={}ms",
                    getToolName(),
                    profile.getUsername(),
                    profile.getOrganizationId(),
                    duration
            );
        }
    }

    protected abstract ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile);

    /**
     * Serialization failure is reported as an error result here, so a response Jackson cannot
     * write does not fall through to the generic failure branch of handleWithProfile.
     */
    protected McpSchema.CallToolResult toResult(ToolResponse<?> result) {
        try {
            String serializedResult = objectMapper.writeValueAsString(result);
            return buildTextResult(serializedResult, false);
        } catch (JsonProcessingException exception) {
            log.error("Failed to serialize tool result for toolName={}", getToolName(), exception);
            return errorResult("Failed to serialize tool result: " + exception.getMessage());
        }
    }

    protected McpSchema.CallToolResult errorResult(String message) {
        return buildTextResult(message, true);
    }

    private McpSchema.CallToolResult buildTextResult(String text, boolean isError) {
        return McpSchema.CallToolResult.builder()
            .addTextContent(text)
            .isError(isError)
            .build();
    }

    protected String getStringParam(Map<String, Object> args, String key) {
        // Any non-null value is stringified, so a numeric argument 5 comes back as "5".
        Object value = args.get(key);
        return value != null ? value.toString() : null;
    }

    protected boolean getBooleanParam(Map<String, Object> args, String key) {
        // Strings parse case-insensitively, so "TRUE" gives true while "yes", a number or a
        // missing key all give false.
        Object value = args.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String str) {
            return Boolean.parseBoolean(str);
        }
        return false;
    }

    protected List<String> getStringListParam(Map<String, Object> args, String key) {
        Object value = args.get(key);
        // A value that is not a list, such as a lone string, yields an empty list; list elements
        // are stringified one by one.
        if (value instanceof List<?> list) {
            return list.stream()
                    .map(Object::toString)
                    .toList();
        }
        return List.of();
    }

}
