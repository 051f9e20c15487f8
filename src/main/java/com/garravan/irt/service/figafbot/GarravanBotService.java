/*
 * Sends a chat conversation to the OpenAI chat completions endpoint and returns the first answer
 * message. Every call re-reads the organization properties. The enable flag and the encrypted API
 * key must be present. The model and temperature fall back from the request, to the organization
 * property, to a built-in default, and the fixed system prompt always goes ahead of the caller's
 * messages.
 */
package com.garravan.irt.service.figafbot;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.figafbot.GarravanBotChatRequest;
import com.garravan.irt.common.dto.figafbot.OpenAiPlainMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiResponse;
import com.garravan.irt.common.dto.figafbot.OpenAiResponseMessage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.GarravanBotUtils;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * The Garravan bot chat: the conversation is sent to the OpenAI chat completions API with the
 * organization's API key, model and temperature (the request's values win over the organization
 * defaults), and the assistant's answer is returned.
 */
@Slf4j
@Service
public class GarravanBotService {

    /**
     * The system prompt is sent as the first message of every request, so callers cannot leave it
     * out.
     */
    static final String SYSTEM_MESSAGE = """
        You are Garravan Bot, an assistant for SAP Integration Suite (Cloud Integration) and SAP PI/PO developers.
        Answer questions about integration flows, Groovy scripts, XSLT and message mappings, adapters and testing.
        Be concise and give code examples when they help.
        """;

    private final PropertyDao propertyDao;
    private final HttpClientsFactory httpClientsFactory;
    private final String openAiBaseUrl;

    public GarravanBotService(PropertyDao propertyDao,
                              @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                              @Value("${irt.openai.base-url:https://api.openai.com/v1}") String openAiBaseUrl) {
        this.propertyDao = propertyDao;
        this.httpClientsFactory = httpClientsFactory;
        // A trailing slash is dropped so that appending "/chat/completions" never produces a
        // double slash.
        this.openAiBaseUrl = StringUtils.removeEnd(openAiBaseUrl, "/");
    }

    public OpenAiResponseMessage sendRequestToOpenAi(GarravanBotChatRequest request, String organizationId) {
        // The flag must be present and parse as "true" (case-insensitive); a missing property or
        // any other text disables the bot.
        Property enabled = propertyDao.getByOrganizationIdAndName(organizationId, GarravanBotUtils.ENABLE_GARRAVAN_BOT, false);
        if (enabled == null || !Boolean.parseBoolean(enabled.getValue())) {
            throw new ApplicationException("Garravan Bot is not enabled for the organization");
        }
        // The key is kept encrypted in the property store and is only decrypted while the headers
        // are built.
        Property apiKey = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey", false);
        if (apiKey == null || StringUtils.isBlank(apiKey.getValue())) {
            throw new ApplicationException("OpenAI API key is not configured");
        }
        // A blank model in the request falls back to the organization property, and a blank
        // property falls back to the built-in constant.
        String model = StringUtils.defaultIfBlank(request.getModel(),
            propertyValue(organizationId, GarravanBotUtils.OPEN_AI_DEFAULT_MODEL, GarravanBotUtils.OPEN_AI_DEFAULT_MODEL_DEFAULT_VALUE));
        // A property value that is not a number makes Double.valueOf throw NumberFormatException
        // before any request is sent.
        Double temperature = request.getTemperature() != null ? request.getTemperature()
            : Double.valueOf(propertyValue(organizationId, GarravanBotUtils.OPEN_AI_DEFAULT_TEMPERATURE,
                String.valueOf(GarravanBotUtils.OPEN_AI_DEFAULT_TEMPERATURE_DEFAULT_VALUE)));

        List<Map<String, String>> messages = new ArrayList<>();
        // Map.of rejects null values, so the system message must be non-null.
        messages.add(Map.of("role", "system", "content", SYSTEM_MESSAGE));
        for (OpenAiPlainMessage message : request.getMessages()) {
            // Null roles and contents become empty strings because Map.of would throw on a null.
            messages.add(Map.of("role", StringUtils.defaultString(message.getRole()), "content", StringUtils.defaultString(message.getContent())));
        }
        // LinkedHashMap keeps model, temperature and messages in this order in the serialized
        // JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("temperature", temperature);
        body.put("messages", messages);

        HttpHeaders headers = new HttpHeaders();
        // Bearer authentication uses the decrypted key.
        headers.setBearerAuth(GarravanCipher.create().decrypt(apiKey.getValue()));
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The endpoint URL is the configured base URL with "/chat/completions" appended, and the
        // JSON response is mapped onto OpenAiResponse.
        ResponseEntity<OpenAiResponse> response = httpClientsFactory.createRestTemplate(false).exchange(
            openAiBaseUrl + "/chat/completions", HttpMethod.POST, new HttpEntity<>(body, headers), OpenAiResponse.class);
        OpenAiResponse openAiResponse = response.getBody();
        // A missing body or an empty choices list is treated as a failure rather than returning
        // null.
        if (openAiResponse == null || openAiResponse.getChoices() == null || openAiResponse.getChoices().isEmpty()) {
            throw new ApplicationException("OpenAI returned no choices");
        }
        // Only the first choice is used, and any further choices are dropped.
        return openAiResponse.getChoices().getFirst().getMessage();
    }

    private String propertyValue(String organizationId, String name, String defaultValue) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, false);
        // A blank property value is treated the same as a missing property.
        return property == null || StringUtils.isBlank(property.getValue()) ? defaultValue : property.getValue();
    }
}
