package com.garravan.irt.testing.testcase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.testing.testcase.dto.groovy.GroovyTestData;
import com.garravan.irt.testing.testcase.dto.groovy.MessageTestData;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Builds local test harnesses for CPI Groovy scripts from recorded data: a Groovy script that
 * prepares a CPI message (body, headers, exchange properties) from a stored message or test run
 * result and runs processData of the script under test, and a JSON test data file of a message.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GroovyScriptGeneratorService {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final MessageSearchService messageSearchService;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public String buildScriptForMessage(String messageId) {
        log.debug("#buildScriptForMessage(String messageId): {}", messageId);
        Message message = messageSearchService.getWithPayloadById(messageId);
        if (message == null) {
            throw new ApplicationException(String.format("Cannot find message with id %s", messageId));
        }
        message.parseMessageProperties();
        message.parseTraceMessageProperties();
        return buildScript(
            String.format("message %s (%s)", messageId, message.getTitle()),
            toText(message.getPayloadEntry()),
            toMap(message.getTraceMessageProperties()),
            toMap(message.getMessageProperties())
        );
    }

    public String buildScriptForTestRunResult(String testRunResultId) {
        log.debug("#buildScriptForTestRunResult(String testRunResultId): {}", testRunResultId);
        TestRunResult testRunResult = testRunResultDao.getById(testRunResultId, false);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }
        BlobStoreEntry payloadEntry = testRunResult.getPayloadId() == null ? null : blobStoreEntryDao.getById(testRunResult.getPayloadId(), false);
        testRunResult.parseMessageProperties();
        Message.AdditionalData additionalData = testRunResult.getDeserializedAdditionalData();
        Message traceHolder = new Message();
        traceHolder.getDeserializedAdditionalData().setSerializedTraceMessageProperties(additionalData.getSerializedTraceMessageProperties());
        return buildScript(
            String.format("test run result %s", testRunResultId),
            toText(payloadEntry),
            traceHolder.extractTraceMessageHeaderPropertiesAsMap(),
            toMap(testRunResult.getMessageProperties())
        );
    }

    /**
     * JSON of {@link GroovyTestData} whose input is the message: its trace headers, its dynamic
     * properties and its payload text as body.
     */
    public byte[] buildTestDataForMessage(Message message) {
        log.debug("#buildTestDataForMessage(Message message): {}", message.getId());
        message.parseMessageProperties();
        message.parseTraceMessageProperties();
        MessageTestData input = new MessageTestData();
        input.getHeaders().putAll(toMap(message.getTraceMessageProperties()));
        input.getProperties().putAll(toMap(message.getMessageProperties()));
        input.setBody(toText(message.getPayloadEntry()));
        GroovyTestData groovyTestData = new GroovyTestData();
        groovyTestData.setInput(input);
        try {
            return OBJECT_MAPPER.writeValueAsBytes(groovyTestData);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Cannot build test data for message " + message.getId(), ex);
        }
    }

    private static String buildScript(String source, String body, Map<String, String> headers, Map<String, String> properties) {
        StringBuilder script = new StringBuilder();
        script.append("import com.sap.gateway.ip.core.customdev.processor.MessageImpl\n")
            .append("import com.sap.gateway.ip.core.customdev.util.Message\n")
            .append("import org.apache.camel.CamelContext\n")
            .append("import org.apache.camel.Exchange\n")
            .append("import org.apache.camel.impl.DefaultCamelContext\n")
            .append("import org.apache.camel.support.DefaultExchange\n\n")
            .append("// Test harness generated from ").append(source).append(".\n")
            .append("// Put the script under test next to this file as script.groovy.\n")
            .append("GroovyShell shell = new GroovyShell()\n")
            .append("Script script = shell.parse(new File('script.groovy'))\n\n")
            .append("CamelContext context = new DefaultCamelContext()\n")
            .append("Exchange exchange = new DefaultExchange(context)\n")
            .append("Message msg = new MessageImpl(exchange)\n\n")
            .append("msg.setBody(").append(toGroovyString(body)).append(")\n");
        headers.forEach((name, value) -> script.append("msg.setHeader(").append(toGroovyString(name)).append(", ").append(toGroovyString(value)).append(")\n"));
        properties.forEach((name, value) -> script.append("msg.setProperty(").append(toGroovyString(name)).append(", ").append(toGroovyString(value)).append(")\n"));
        script.append("\nscript.processData(msg)\n\n")
            .append("println 'Body:'\n")
            .append("println msg.getBody(String)\n")
            .append("println 'Headers:'\n")
            .append("msg.getHeaders().each { k, v -> println \"$k = $v\" }\n")
            .append("println 'Properties:'\n")
            .append("msg.getProperties().each { k, v -> println \"$k = $v\" }\n");
        return script.toString();
    }

    private static String toGroovyString(String value) {
        if (value == null) {
            return "null";
        }
        String escaped = value.replace("\\", "\\\\").replace("'''", "\\'\\'\\'");
        return "'''" + escaped + "'''";
    }

    private static Map<String, String> toMap(List<? extends AbstractMessageProperty> properties) {
        Map<String, String> map = new LinkedHashMap<>();
        if (CollectionUtils.isNotEmpty(properties)) {
            for (AbstractMessageProperty property : properties) {
                if (property != null && property.getName() != null) {
                    map.put(property.getName(), property.getValue());
                }
            }
        }
        return map;
    }

    private static String toText(BlobStoreEntry payloadEntry) {
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            return "";
        }
        byte[] payload = payloadEntry.getDecompressedPayload();
        Charset charset = payloadEntry.getDeserializedAdditionalData().getEncoding() != null ? Charset.forName(payloadEntry.getEncoding()) : StandardCharsets.UTF_8;
        return new String(payload, charset);
    }
}
