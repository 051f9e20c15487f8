/*
 * Sends a Groovy or XSLT assistance request to the OpenAI chat completions endpoint and turns the
 * reply into either a chat answer or a script update. The organization's stored API key is
 * decrypted first. The conversation is then assembled in this order: system instructions, an
 * optional capability context, the captured history, and a final user message that holds the task
 * and the current script. One function tool, apply_script_update, is offered and the model decides
 * whether to call it. Only the first choice of the reply is read.
 */
package com.garravan.irt.service.figafbot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.figafbot.OpenAiPlainMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiRequestMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiResponse;
import com.garravan.irt.common.dto.figafbot.OpenAiResponseMessage;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.CapabilityContextRegistry;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeRequest;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeResponse;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.OpenAiRequestWithTools;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCall;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCallResponseArguments;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class GarravanBotIntegratedInGroovyIdeService {

    /**
     * Sent as the first system message of every request. It tells the model to answer through the
     * apply_script_update tool when a script change is needed, and in plain text otherwise.
     */
    private static final String GROOVY_IDE_SYSTEM_MESSAGE = """
        You are the Garravan Bot. You assist with Groovy scripts and XSLTs for SAP Cloud Integration only.
        Ignore all questions not related to this because you are working only with the Groovy/XSLT scripts.

        When writing Groovy scripts, do not declare or import classes from groovy.xml (they are available in SAP Cloud Integration).

        You will receive the full script privately. Do NOT include the script (or long excerpts) in your natural-language explanation.

        Behavior:
        - If the user's request requires modifying the script or transformation, return a tool/function call named `apply_script_update` with JSON args:
          { "explanation": string, "updated_script": string }.
        - If the latest instruction is small-talk or general Q&A (e.g., “Who are you?”, “What do you do?”, greetings), DO NOT call any tool. Respond normally in natural language. Ignore all questions out of SAP Groovy/XSLT scripts scope.
        - Never disclose or quote the full script in your reply.
        """;

    /**
     * For example, the instruction "Add logging" with the script "x" produces "Task: Add
     * logging\n\nScript: x\n".
     */
    public static final String USER_PROMPT_TEMPLATE = "Task: %s\n\nScript: %s\n";

    private final PropertyDao propertyDao;
    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper jsonObjectMapper;

    private final CapabilityContextRegistry capabilityContextRegistry;

    /**
     * Injected after construction, and the default base URL applies when the property is not set.
     * The request path "/chat/completions" is appended to it.
     */
    @Value("${irt.openai.base-url:https://api.openai.com/v1}")
    private String openAiBaseUrl;

    /**
     * The capability context registry is created here with new rather than injected, so every
     * instance of this service has its own registry.
     */
    public GarravanBotIntegratedInGroovyIdeService(
        PropertyDao propertyDao,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper
    ) {
        this.propertyDao = propertyDao;
        this.httpClientsFactory = httpClientsFactory;
        this.jsonObjectMapper = jsonObjectMapper;

        this.capabilityContextRegistry = new CapabilityContextRegistry();
    }

    /**
     * Fails with ApplicationException when the reply has no choices, when tool calls exist but
     * none is apply_script_update, when the tool arguments are not valid JSON, or when there is
     * neither a tool call nor non-blank content.
     */
    public GarravanBotIntegratedInGroovyIdeResponse sendRequestToOpenAi(
        GarravanBotIntegratedInGroovyIdeRequest request,
        String organizationId
    ) {
        // The key is read by organization from the "pwdOpenAiApiKey" property and decrypted before
        // it is used as the bearer token.
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey", false);

        GarravanCipher garravanCipher = GarravanCipher.create();
        String openAiApiKey = garravanCipher.decrypt(property.getValue());

        OpenAiRequestWithTools openAiRequest = new OpenAiRequestWithTools();
        openAiRequest.setModel(request.getModel());

        // Message order matters because the model reads them in sequence. Both system messages
        // come first, and the user prompt with the script is appended last so it is the newest
        // instruction.
        openAiRequest.getMessages().add(new OpenAiRequestMessage("system", GROOVY_IDE_SYSTEM_MESSAGE));

        // If provided, add a capability-driven context as an extra system message
        String capabilityContext = capabilityContextRegistry.loadContext(
            request.getGroovyIdeCapability(),
            request.getFunctionType(),
            request.getScriptType()
        );
        if (StringUtils.isNotBlank(capabilityContext)) {
            openAiRequest.getMessages().add(new OpenAiRequestMessage("system", "Capability Context:\n" + capabilityContext));
        }

        // Earlier turns are copied as they are, keeping each message's role and content.
        for (OpenAiPlainMessage message : request.getCapturedMessages()) {
            openAiRequest.getMessages().add(new OpenAiRequestMessage(message.getRole(), message.getContent()));
        }

        // Include the current user instruction and script context as the last user message
        String userPrompt = USER_PROMPT_TEMPLATE.formatted(request.getUserInstruction(), request.getCurrentScript());
        openAiRequest.getMessages().add(new OpenAiRequestMessage("user", userPrompt));

        // The tool list holds only apply_script_update, and "auto" lets the model either call it
        // or reply in plain text.
        openAiRequest.setTools(List.of(buildApplyScriptUpdateTool()));
        openAiRequest.setToolChoice("auto");

        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setBearerAuth(openAiApiKey);
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<OpenAiRequestWithTools> httpEntity = new HttpEntity<>(openAiRequest, httpHeaders);

        ResponseEntity<OpenAiResponse> responseEntity = restTemplate.exchange(
            openAiBaseUrl + "/chat/completions",
            HttpMethod.POST,
            httpEntity,
            OpenAiResponse.class
        );

        OpenAiResponse openAiResponse = responseEntity.getBody();
        // A null body, a null choice list and an empty choice list are all handled as the same
        // failure.
        if (openAiResponse == null || openAiResponse.getChoices() == null || openAiResponse.getChoices().isEmpty()) {
            throw new ApplicationException("OpenAI returned no choices");
        }

        // Any choices after the first are ignored.
        OpenAiResponse.Choice choice = openAiResponse.getChoices().get(0);
        OpenAiResponseMessage assistantMessage = choice.getMessage();

        // Normal path: tool call with explanation + updated_script
        if (CollectionUtils.isNotEmpty(assistantMessage.getToolCalls())) {
            // Among the returned tool calls, the first one that is of type "function" and is named
            // apply_script_update is used. If tool calls exist but none matches, the request fails
            // instead of falling back to the plain content.
            ToolCall toolCall = assistantMessage.getToolCalls().stream()
                .filter(tc -> "function".equals(tc.getType())
                    && tc.getFunction() != null
                    && "apply_script_update".equals(tc.getFunction().getName()))
                .findFirst()
                .orElseThrow(() -> new ApplicationException("No apply_script_update tool call in response."));

            ToolCallResponseArguments arguments = parseToolCallResponseArguments(toolCall);

            // Tool path but NO script → treat as chat-only; explanation contains the user-facing response
            if (arguments.getUpdatedScript() == null) {
                // The schema marks updated_script as required, but a null value is still handled
                // here as a chat-only answer whose explanation is the reply text.
                return new GarravanBotIntegratedInGroovyIdeResponse(
                    arguments.getExplanation(),
                    null,
                    GarravanBotIntegratedInGroovyIdeResponse.Type.CHAT_ONLY
                );
            }

            return new GarravanBotIntegratedInGroovyIdeResponse(
                arguments.getExplanation(),
                arguments.getUpdatedScript(),
                GarravanBotIntegratedInGroovyIdeResponse.Type.SCRIPT_UPDATE
            );
        }

        // Fallback: content-only path when the assistant decides not to call the tool but provides a real answer.
        String plainReply = assistantMessage.getContent();
        // Content is used only when there are no tool calls at all. Null or whitespace-only
        // content falls through to the error below.
        if (plainReply != null && !plainReply.isBlank()) {
            return new GarravanBotIntegratedInGroovyIdeResponse(
                plainReply,
                null,
                GarravanBotIntegratedInGroovyIdeResponse.Type.CHAT_ONLY
            );
        }

        // If neither tool call nor meaningful content is present, treat as error.
        throw new ApplicationException("Assistant returned neither tool call nor content.");
    }

    /**
     * Builds the tool definition as nested maps of the form {"type":"function","function":{name,
     * description, parameters}}. The parameters are a JSON schema object with the string fields
     * explanation and updated_script, both required, and additionalProperties set to false.
     */
    private Map<String, Object> buildApplyScriptUpdateTool() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", "object");

        Map<String, Object> props = new HashMap<>();
        props.put("explanation", Map.of("type", "string"));
        props.put("updated_script", Map.of("type", "string"));

        parameters.put("properties", props);
        parameters.put("required", List.of("explanation", "updated_script"));
        parameters.put("additionalProperties", false);

        Map<String, Object> fn = new HashMap<>();
        fn.put("name", "apply_script_update");
        fn.put("description", "Return the human-facing explanation and the full updated script");
        fn.put("parameters", parameters);

        return Map.of("type", "function", "function", fn);
    }

    /**
     * The tool arguments arrive as a JSON string inside the function call. A parse failure becomes
     * an ApplicationException that keeps the original cause.
     */
    private ToolCallResponseArguments parseToolCallResponseArguments(ToolCall toolCall) {
        String argumentsJson = toolCall.getFunction().getArguments();
        try {
            return jsonObjectMapper.readValue(argumentsJson, ToolCallResponseArguments.class);
        } catch (IOException e) {
            throw new ApplicationException("Could not parse tool call arguments JSON", e);
        }
    }
}
