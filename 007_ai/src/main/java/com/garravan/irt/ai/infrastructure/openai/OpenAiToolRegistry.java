/*
 * Collects every injected tool handler under its tool name, then at construction reads each
 * handler class's public static SCHEMA and DESCRIPTION strings by reflection to build one function
 * definition per handler. getResponsesApiTools filters those definitions by a caller-supplied set
 * of allowed names and shapes each as a map with type "function", name, description and
 * parameters. executeToolCall looks the handler up by name, runs it with the caller's
 * authorization profile and flattens the text parts of the result into one string. A handler whose
 * fields cannot be read or whose schema is not valid JSON is logged and gets no definition, but it
 * stays in the handler map.
 */
package com.garravan.irt.ai.infrastructure.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.AbstractToolHandler;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Builds tool definitions and executes tool calls for the OpenAI Responses API.
 * Loads schema/description from handler static fields.
 */
@Slf4j
@Component
public class OpenAiToolRegistry {

    /**
     * Insertion-ordered map from tool name to handler; if two handlers report the same name the
     * later one replaces the earlier but keeps the earlier one's position.
     */
    private final Map<String, AbstractToolHandler> handlersByName = new LinkedHashMap<>();
    /**
     * Holds definitions only for handlers whose SCHEMA and DESCRIPTION loaded; its order follows
     * handlersByName and sets the order of the list getResponsesApiTools returns.
     */
    private final Map<String, ToolDefinition> toolDefinitions = new LinkedHashMap<>();
    private final ObjectMapper objectMapper;

    public OpenAiToolRegistry(
        List<AbstractToolHandler> handlers,
        AiObjectMapper objectMapper) {
        // The AiObjectMapper bean is stored as a plain ObjectMapper, so schema parsing uses that
        // bean's configuration.
        this.objectMapper = objectMapper;

        for (AbstractToolHandler h : handlers) {
            handlersByName.put(h.getToolName(), h);
        }
        // Must run after the loop, because buildToolDefinitions iterates handlersByName.
        buildToolDefinitions();
    }

    /**
     * Returns tool definitions in the Responses API format for the allowed tool names.
     */
    public List<Map<String, Object>> getResponsesApiTools(Set<String> allowedToolNames) {
        // An empty allowed set gives an empty list; allowed names with no definition are ignored,
        // e.g. definitions {a, b, c} and allowed {b, z} give one tool, b.
        List<Map<String, Object>> tools = new ArrayList<>();
        for (Map.Entry<String, ToolDefinition> entry : toolDefinitions.entrySet()) {
            if (allowedToolNames.contains(entry.getKey())) {
                ToolDefinition def = entry.getValue();
                Map<String, Object> tool = new LinkedHashMap<>();
                // Keys sit flat at the top level of each tool map, with parameters holding the
                // parsed JSON schema as a nested map.
                tool.put("type", "function");
                tool.put("name", def.name());
                tool.put("description", def.description());
                tool.put("parameters", def.parameters());
                tools.add(tool);
            }
        }
        return tools;
    }

    /**
     * Executes a tool call and returns the result as a string.
     */
    public String executeToolCall(String toolName, Map<String, Object> args, AiAuthorizationProfile profile) {
        AbstractToolHandler handler = handlersByName.get(toolName);
        // An unknown name yields a JSON-shaped error string instead of an exception, so the caller
        // still gets tool output to return.
        if (handler == null) {
            return "{\"error\": \"Unknown tool: " + toolName + "\"}";
        }
        McpSchema.CallToolResult result = handler.handleWithProfile(args, profile);
        return extractText(result);
    }

    /**
     * Joins the text of every TextContent item in order with no separator and skips other content
     * types; two parts "a" and "b" give "ab", and no text parts give "".
     */
    private String extractText(McpSchema.CallToolResult result) {
        StringBuilder sb = new StringBuilder();
        for (McpSchema.Content content : result.content()) {
            if (content instanceof McpSchema.TextContent textContent) {
                sb.append(textContent.text());
            }
        }
        return sb.toString();
    }

    private void buildToolDefinitions() {
        for (Map.Entry<String, AbstractToolHandler> entry : handlersByName.entrySet()) {
            String toolName = entry.getKey();
            AbstractToolHandler handler = entry.getValue();
            try {
                // getField finds public fields, including ones declared on a superclass, and
                // get(null) reads the static value.
                String schema = (String) handler.getClass().getField("SCHEMA").get(null);
                String description = (String) handler.getClass().getField("DESCRIPTION").get(null);
                // The schema text is parsed and then converted to a Map so it serializes as a
                // nested JSON object in the request instead of as a quoted string.
                JsonNode parametersNode = objectMapper.readTree(schema);
                Map<String, Object> parameters = objectMapper.convertValue(parametersNode, Map.class);
                toolDefinitions.put(toolName, new ToolDefinition(toolName, description, parameters));
            } catch (NoSuchFieldException | IllegalAccessException | JsonProcessingException e) {
                log.error("Tool handler {} is missing SCHEMA/DESCRIPTION field or has invalid JSON — tool will NOT be available. " +
                    "Ensure the handler class has public static final String SCHEMA and DESCRIPTION fields.", toolName, e);
            }
        }
    }

    /**
     * Immutable snapshot of one tool's name, description and parsed parameter schema.
     */
    private record ToolDefinition(String name, String description, Map<String, Object> parameters) {
    }

}
