/*
 * Runs one chat turn against the OpenAI Responses API and performs tool calls until the model
 * answers with text or a round limit is hit. chat resolves the caller's profile, then the session,
 * the client for the organization and the allowed tools. It then loops: callResponses posts the
 * input chained by previous_response_id, and buildFunctionCallOutputs runs any requested function
 * calls through the tool registry. Those outputs become the next round's input. When a response
 * holds no function calls, its id is saved on the session so the next turn continues from it, and
 * its message text is returned.
 */
package com.garravan.irt.ai.application.chat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.ai.domain.chat.ChatRequest;
import com.garravan.irt.ai.domain.chat.ChatResponse;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiProperties;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.OpenAiToolRegistry;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.model.chat.AiChatSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenAiChatService {

    /**
     * Used to parse a call's argument JSON into a string-keyed map for the tool registry.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE_REFERENCE = new TypeReference<>() {};

    /**
     * Bounds the wait for a batch of parallel tool calls; a lone tool call runs without this
     * bound.
     */
    private static final long TOOL_CALL_TIMEOUT_SECONDS = 120;

    private final PropertyBasedOpenAIClientProvider openAIClientProvider;

    private final AiProperties aiProperties;

    private final OpenAiToolRegistry openAiToolRegistry;

    private final AiAuthorizationService aiAuthorizationService;

    private final AiChatSessionStore aiChatSessionStore;

    private final ObjectMapper objectMapper;

    public ChatResponse chat(ChatRequest chatRequest) {
        log.debug("#chat: messageLength={}, chatSessionId={}", chatRequest.getMessage().length(), chatRequest.getChatSessionId());
        log.trace("#chat: chatRequest={}", chatRequest);

        // The profile comes first because the session lookup, the client choice and the tool list
        // all depend on its organization, username or allowed tool names.
        AiAuthorizationProfile authorizationProfile = aiAuthorizationService.resolveInternalUserProfile();
        AiChatSession chatSession = aiChatSessionStore.resolveSession(chatRequest.getChatSessionId(), authorizationProfile);
        OpenAIClient openAIClient = openAIClientProvider.getClient(authorizationProfile.getOrganizationId());
        List<Map<String, Object>> tools = openAiToolRegistry.getResponsesApiTools(authorizationProfile.getAllowedToolNames());

        ArrayNode input = buildInput(chatRequest);
        // For a new session this is null, so the first request carries no previous_response_id;
        // otherwise the turn continues the last saved response.
        String previousResponseId = chatSession.getLastResponseId();

        // If the configured limit is zero or less, no request is sent and the fixed message below
        // is returned. For example, with a limit of 3, tool requests in rounds 0, 1 and 2 end the
        // loop.
        for (int round = 0; round < aiProperties.getMaxToolCallRounds(); round++) {
            JsonNode response = callResponses(openAIClient, input, tools, previousResponseId);
            // Each request chains to the response just received, so its function_call_output items
            // can refer to that response's call ids.
            previousResponseId = getResponseId(response);

            JsonNode output = response.path("output");
            ArrayNode functionCallOutputs = buildFunctionCallOutputs(output, authorizationProfile);
            // An empty result means the response had no function_call items, so it is the final
            // answer for this turn.
            if (functionCallOutputs.isEmpty()) {
                aiChatSessionStore.updateLastResponseId(
                    chatSession.getId(),
                    authorizationProfile.getOrganizationId(),
                    authorizationProfile.getUsername(),
                    previousResponseId
                );
                return new ChatResponse(extractTextFromOutput(output), chatSession.getId());
            }

            // Later rounds send only the tool outputs; the user's message reaches the model
            // through the response chain.
            input = functionCallOutputs;
        }

        // The round limit was hit while tools were still being requested. The latest response id
        // holds unanswered function calls, so the session keeps its earlier response id, and a
        // fixed text is returned instead of model output.
        aiChatSessionStore.updateLastResponseId(
            chatSession.getId(),
            authorizationProfile.getOrganizationId(),
            authorizationProfile.getUsername(),
            chatSession.getLastResponseId()
        );
        log.warn("#chat: max tool call rounds ({}) reached", aiProperties.getMaxToolCallRounds());
        return new ChatResponse(
            "I reached the maximum number of tool call rounds. Please try simplifying your request.",
            chatSession.getId()
        );
    }

    private ArrayNode buildInput(ChatRequest chatRequest) {
        ArrayNode input = objectMapper.createArrayNode();
        ObjectNode userMessageNode = objectMapper.createObjectNode();
        userMessageNode.put("role", "user");
        userMessageNode.put("content", chatRequest.getMessage());
        input.add(userMessageNode);
        return input;
    }

    /**
     * Returns null when the id is absent or JSON null, which makes the next request omit
     * previous_response_id.
     */
    private String getResponseId(JsonNode response) {
        JsonNode responseIdNode = response.path("id");
        if (responseIdNode.isMissingNode() || responseIdNode.isNull()) {
            return null;
        }
        return responseIdNode.asText();
    }

    /**
     * Collects function_call items in output order. It returns an empty array when there are none,
     * which signals the final round. A single call runs on the calling thread, and several calls
     * run concurrently. The outputs keep the order of the calls in either case.
     */
    private ArrayNode buildFunctionCallOutputs(JsonNode output, AiAuthorizationProfile profile) {
        List<FunctionCallInfo> functionCalls = new ArrayList<>();

        for (JsonNode outputItem : output) {
            String type = outputItem.path("type").asText();
            if (!"function_call".equals(type)) {
                continue;
            }

            String callId = outputItem.path("call_id").asText();
            String functionName = outputItem.path("name").asText();
            // A missing arguments field gives an empty string, which then fails to parse and is
            // reported to the model as an error result.
            String argumentsJson = outputItem.path("arguments").asText();

            log.debug("#buildFunctionCallOutputs: functionCall={}", functionName);
            log.trace("#buildFunctionCallOutputs: functionCall={}, arguments={}", functionName, argumentsJson);
            functionCalls.add(new FunctionCallInfo(callId, functionName, argumentsJson));
        }

        if (functionCalls.isEmpty()) {
            return objectMapper.createArrayNode();
        }

        if (functionCalls.size() == 1) {
            FunctionCallInfo call = functionCalls.getFirst();
            String toolResult = executeFunctionCall(call, profile);

            ArrayNode result = objectMapper.createArrayNode();
            result.add(buildFunctionCallOutputNode(call.callId(), toolResult));
            return result;
        }

        // Several tool calls in one round run in parallel on virtual threads
        ExecutorService toolCallExecutor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            List<CompletableFuture<ObjectNode>> objectNodeTasks = new ArrayList<>(functionCalls.size());

            for (FunctionCallInfo call : functionCalls) {
                objectNodeTasks.add(CompletableFuture.supplyAsync(() -> {
                    String toolResult = executeFunctionCall(call, profile);
                    return buildFunctionCallOutputNode(call.callId(), toolResult);
                }, toolCallExecutor));
            }

            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                objectNodeTasks.toArray(new CompletableFuture[0])
            );

            try {
                // A timeout or interruption throws and ends the whole chat turn, so no outputs
                // from this round are sent.
                allFutures.get(TOOL_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                log.warn("#buildFunctionCallOutputs: parallel tool calls timed out after {} seconds",
                    TOOL_CALL_TIMEOUT_SECONDS);
                throw new IllegalStateException("Tool calls timed out");
            } catch (ExecutionException e) {
                throw new IllegalStateException("Tool call execution failed", e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get cleared, so code up the stack can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Tool call execution interrupted", e);
            }

            ArrayNode functionCallOutputs = objectMapper.createArrayNode();
            for (CompletableFuture<ObjectNode> objectNodeTask : objectNodeTasks) {
                // The allOf wait has already completed, so join does not block, and iterating the
                // task list keeps the outputs in call order.
                functionCallOutputs.add(objectNodeTask.join());
            }
            return functionCallOutputs;
        } finally {
            // Runs on every exit, including a timeout, and interrupts any tool tasks still
            // running.
            toolCallExecutor.shutdownNow();
        }
    }

    private ObjectNode buildFunctionCallOutputNode(String callId, String toolResult) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("type", "function_call_output");
        node.put("call_id", callId);
        node.put("output", toolResult);
        return node;
    }

    /**
     * Any exception from parsing or from the tool becomes a text result, so the model receives the
     * failure as that call's output instead of the turn failing. For example, bad arguments for a
     * tool named x yield "Error executing x: Failed to parse function arguments for x: …".
     */
    private String executeFunctionCall(FunctionCallInfo call, AiAuthorizationProfile profile) {
        try {
            Map<String, Object> arguments = parseFunctionArguments(call.functionName(), call.argumentsJson());
            String result = openAiToolRegistry.executeToolCall(call.functionName(), arguments, profile);
            log.trace("#executeFunctionCall: functionCall={}, result={}", call.functionName(), result);
            return result;
        } catch (Exception e) {
            log.warn("#executeFunctionCall: functionCall={} failed: {}", call.functionName(), e.getMessage());
            log.trace("#executeFunctionCall: functionCall={} stackTrace", call.functionName(), e);
            return "Error executing " + call.functionName() + ": " + e.getMessage();
        }
    }

    private Map<String, Object> parseFunctionArguments(String functionName, String argumentsJson) {
        try {
            // The arguments must be a JSON object; an array, a scalar or empty text fails here.
            return objectMapper.readValue(argumentsJson, MAP_TYPE_REFERENCE);
        } catch (JsonProcessingException jsonProcessingException) {
            log.warn("#parseFunctionArguments: failed to parse arguments for {}: {}",
                functionName, jsonProcessingException.getMessage());
            log.trace("#parseFunctionArguments: functionCall={}, rawJson={}", functionName, argumentsJson);
            throw new IllegalArgumentException(
                "Failed to parse function arguments for " + functionName + ": " + jsonProcessingException.getMessage()
            );
        }
    }

    /**
     * Concatenates the output_text parts of every message item, in order and with no separator. If
     * nothing was found, a fixed fallback text is returned.
     */
    private String extractTextFromOutput(JsonNode output) {
        StringBuilder stringBuilder = new StringBuilder();
        for (JsonNode outputItem : output) {
            String type = outputItem.path("type").asText();
            if (!"message".equals(type)) {
                continue;
            }

            JsonNode content = outputItem.path("content");
            for (JsonNode contentItem : content) {
                String contentType = contentItem.path("type").asText();
                if ("output_text".equals(contentType)) {
                    // A missing or null text field adds nothing, so it does not become the string
                    // "null".
                    stringBuilder.append(contentItem.path("text").asText(""));
                }
            }
        }

        if (!stringBuilder.isEmpty()) {
            return stringBuilder.toString();
        }

        return "No response received.";
    }

    private JsonNode callResponses(
        OpenAIClient openAIClient,
        ArrayNode input,
        List<Map<String, Object>> tools,
        String previousResponseId
    ) {
        ObjectNode requestBody = objectMapper.createObjectNode();
        requestBody.put("model", openAIClient.getModel());
        requestBody.set("input", input);
        // The system prompt is sent with every request of the loop, not only the first.
        requestBody.put("instructions", aiProperties.getSystemPrompt());

        if (previousResponseId != null) {
            requestBody.put("previous_response_id", previousResponseId);
        }
        // The tools field is omitted entirely when the profile allows no tools.
        if (!tools.isEmpty()) {
            requestBody.set("tools", objectMapper.valueToTree(tools));
        }

        log.debug("#callResponses: model={}, toolsCount={}, inputItems={}",
            openAIClient.getModel(), tools.size(), input.size());
        log.trace("#callResponses request: {}", requestBody);

        JsonNode response = openAIClient.executeJsonPostForJsonNode("/responses", requestBody);

        // A null body becomes an exception that ends the turn, so no later step has to handle a
        // null response.
        if (response == null) {
            throw new IllegalStateException("OpenAI Responses API returned null response");
        }
        log.trace("#callResponses response: {}", response);
        return response;
    }

    /**
     * Holds one requested call: the id used to match its output, the tool name and the raw
     * argument JSON.
     */
    private record FunctionCallInfo(String callId, String functionName, String argumentsJson) {
    }
}
