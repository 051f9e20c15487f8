/*
 * Applies anonymization mappings to a text payload, either a stored message's payload or one sent
 * in a request, and returns the result together with one error string per mapping that failed. The
 * payload kind is detected once per call, so every mapping uses the same technique: XPath for
 * valid XML, JSON path when the text starts with "{" or "[", and literal replacement otherwise.
 * Mappings run in list order, and each one works on the output of the one before it. For a stored
 * message, the original and the anonymized text are then diffed.
 */
package com.garravan.irt.testing.testcase.anonymization;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.testing.testcase.anonymization.dto.TestMessageMappingFunctionRequest;
import com.garravan.irt.testing.testcase.result.comparison.PayloadDiffBuilder;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Service;

/**
 * Anonymizes message payloads with mapping objects: each expression (XPath for XML, JSON path for
 * JSON, plain text otherwise) selects the values that are replaced by the new value. References
 * ${name} in a new value are replaced by the organization's anonymization variables. A mapping
 * that cannot be applied is skipped and its error is returned next to the result.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageAnonymizationService {

    /**
     * Group 1 is the text between "${" and the first "}" after it. For example, "user-${id}"
     * yields "id". The + quantifier means an empty "${}" never matches and is left as written.
     */
    private static final Pattern VARIABLE_REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

    private final MessageSearchService messageSearchService;
    private final AnonymizationVariablesService anonymizationVariablesService;

    /**
     * @return left: diff between the original and the anonymized payload; right: errors of the
     * mappings that could not be applied
     */
    public MutablePair<DiffReport, List<String>> anonymizeMessageAndCompareWithOriginal(
        String messageId,
        List<MessageMappingObject> messageMappingObjects,
        String organizationId
    ) {
        log.debug("#anonymizeMessageAndCompareWithOriginal(String messageId, List<MessageMappingObject> messageMappingObjects, String organizationId): {}, {}, {}",
            messageId, messageMappingObjects, organizationId);
        // The lookup is scoped by organization, so the message must belong to organizationId;
        // otherwise it is reported as not found.
        Message message = messageSearchService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);
        if (message == null || message.getPayloadEntry() == null) {
            throw new ApplicationException(String.format("Message with id %s or its payload wasn't found", messageId));
        }
        BlobStoreEntry payloadEntry = message.getPayloadEntry();
        byte[] payload = payloadEntry.getDecompressedPayload();
        // A null decompressed payload is treated as empty text; otherwise the bytes are decoded
        // with the charset named by the entry.
        String originalPayload = payload == null ? "" : new String(payload, Charset.forName(payloadEntry.getEncoding()));

        List<String> errorMessages = new ArrayList<>();
        String anonymizedPayload = anonymize(originalPayload, messageMappingObjects, organizationId, errorMessages);
        // With no message type, the diff treats both sides as plain text.
        FileType fileType = message.getMessageType() != null ? message.getMessageType() : FileType.TEXT;
        // Both sides are pretty-printed when they are valid XML, because applyXPath serializes its
        // result with its own layout; giving both sides the same layout keeps the diff to changed
        // values.
        DiffReport diffReport = PayloadDiffBuilder.buildDiffReport(
            prettyPrintIfXml(originalPayload),
            prettyPrintIfXml(anonymizedPayload),
            fileType,
            message.getTitle(),
            false
        );
        return MutablePair.of(diffReport, errorMessages);
    }

    /**
     * @return left: the anonymized payload of the request; right: errors of the mappings that could
     * not be applied
     */
    public MutablePair<String, List<String>> anonymizeString(TestMessageMappingFunctionRequest request, String organizationId) {
        log.debug("#anonymizeString(TestMessageMappingFunctionRequest request, String organizationId): {}, {}", request, organizationId);
        List<String> errorMessages = new ArrayList<>();
        // A null request payload becomes "", because anonymize calls trim on it.
        String anonymizedPayload = anonymize(StringUtils.defaultString(request.getPayload()), request.getMessageMappingObjects(), organizationId, errorMessages);
        return MutablePair.of(anonymizedPayload, errorMessages);
    }

    private String anonymize(String payload, List<MessageMappingObject> messageMappingObjects, String organizationId, List<String> errorMessages) {
        // With no mappings, the payload is returned unchanged and the variables are not loaded.
        if (CollectionUtils.isEmpty(messageMappingObjects)) {
            return payload;
        }
        Map<String, String> variables = anonymizationVariablesService.getAnonymizationVariables(organizationId, false);
        String trimmedPayload = payload.trim();
        // The cheap "<" check comes first, so the full parse runs only when the text can be XML.
        // The bytes for the check use the platform default charset.
        boolean xml = trimmedPayload.startsWith("<") && XMLUtils.isValidXmlDocument(payload.getBytes(Charset.defaultCharset()));
        // JSON is recognized by the first character alone. A text such as "{abc" counts as JSON,
        // and each mapping then fails to parse it and adds an error.
        boolean json = !xml && (trimmedPayload.startsWith("{") || trimmedPayload.startsWith("["));

        String result = payload;
        for (MessageMappingObject messageMappingObject : messageMappingObjects) {
            // A blank expression cannot select anything, so the mapping is skipped and reported
            // instead of failing inside the try.
            if (StringUtils.isBlank(messageMappingObject.getExpression())) {
                errorMessages.add("Mapping without expression was skipped");
                continue;
            }
            try {
                // Variables are resolved inside the try, so an undefined variable skips only this
                // mapping and becomes its error message.
                String newValue = resolveVariables(messageMappingObject.getNewValue(), variables);
                if (xml) {
                    result = applyXPath(result, messageMappingObject.getExpression(), newValue);
                } else if (json) {
                    result = applyJsonPath(result, messageMappingObject.getExpression(), newValue);
                } else {
                    // Replaces every literal occurrence of the expression. No occurrence leaves
                    // the text unchanged and, unlike the XPath and JSON branches, adds no error.
                    result = StringUtils.replace(result, messageMappingObject.getExpression(), newValue);
                }
            } catch (Exception ex) {
                // result still holds the output of the previous mappings, so a failed mapping
                // changes nothing.
                String errorMessage = String.format("Mapping %s couldn't be applied: %s", messageMappingObject.getExpression(), ExceptionUtils.getRootCauseMessage(ex));
                log.debug(errorMessage, ex);
                errorMessages.add(errorMessage);
            }
        }
        return result;
    }

    /**
     * Copies value with each ${name} replaced by the organization's value for name. For example,
     * "user-${id}" with id=42 gives "user-42". A null value gives "", a variable mapped to null
     * gives "", and an undefined name throws. quoteReplacement makes "$" and "\" in variable
     * values literal text rather than group references.
     */
    private static String resolveVariables(String value, Map<String, String> variables) {
        if (value == null) {
            return "";
        }
        Matcher matcher = VARIABLE_REFERENCE.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String variableName = matcher.group(1);
            if (!variables.containsKey(variableName)) {
                throw new ApplicationException(String.format("Anonymization variable %s is not defined", variableName));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(StringUtils.defaultString(variables.get(variableName))));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Sets the new value as an attribute value or as text on every node the XPath selects, and
     * throws when nothing is selected. Only the root element is serialized, and the original XML
     * declaration, when there is one, is put back in front of it; content outside the root element
     * is not written out.
     */
    @SuppressWarnings("unchecked")
    private static String applyXPath(String payload, String xPath, String newValue) throws Exception {
        Document document = new SAXReader().read(new StringReader(payload));
        List<Node> nodes = document.selectNodes(xPath);
        if (nodes.isEmpty()) {
            throw new ApplicationException("Nothing was found by the expression");
        }
        for (Node node : nodes) {
            if (node instanceof Attribute attribute) {
                attribute.setValue(newValue);
            } else {
                node.setText(newValue);
            }
        }
        String declaration = XMLUtils.getXmlDeclaration(payload);
        String xml = document.getRootElement().asXML();
        return StringUtils.isNotBlank(declaration) ? declaration + xml : xml;
    }

    /**
     * Replaces every match of the path with newValue as a JSON string, so a number is replaced by
     * a quoted string. An indefinite path that matches nothing reads as an empty list, and both
     * that and null are reported. A missing definite path makes read throw, and the caller records
     * that exception as well.
     */
    private static String applyJsonPath(String payload, String jsonPath, String newValue) {
        DocumentContext documentContext = JsonPath.parse(payload);
        Object found = documentContext.read(jsonPath);
        if (found == null || (found instanceof List<?> list && list.isEmpty())) {
            throw new ApplicationException("Nothing was found by the expression");
        }
        return documentContext.set(jsonPath, newValue).jsonString();
    }

    /**
     * Uses the same XML test as anonymize, so any text that anonymize treated as XML is
     * pretty-printed here too.
     */
    private static String prettyPrintIfXml(String payload) {
        if (payload.trim().startsWith("<") && XMLUtils.isValidXmlDocument(payload.getBytes(Charset.defaultCharset()))) {
            return XMLUtils.prettyPrintXML(payload);
        }
        return payload;
    }
}
