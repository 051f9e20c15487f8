/*
 * Classifies message payloads by trying XML, JSON and three EDI parsers in turn, decides which
 * actual file types a comparison strategy may handle, and pulls message-type, partner and
 * order-number values out of payloads. Type detection works on a trimmed copy of the payload and
 * stops at the first format that parses, falling back to TEXT. Value extraction switches on a file
 * type the caller already knows and turns failures into the literal DEFAULT, while order-number
 * lookup turns failures into a default the caller supplies. The only shared state is the
 * compatibility map, filled once in the static initializer.
 */
package com.garravan.commons;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.parser.DocumentParser;
import com.garravan.commons.parser.EDIFACTParser;
import com.garravan.commons.parser.TradacomsParser;
import com.garravan.commons.parser.X12Parser;
import com.garravan.diff.core.enumeration.FileType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DocumentHelper {

    /**
     * Keyed by comparison strategy type; each value lists the actual file types that strategy
     * accepts. It is filled once in the static block and only read afterwards.
     */
    private static Map<FileType, Set<FileType>> COMPATIBLE_TYPES = new HashMap<>();

    static {
        // A TEXT strategy accepts all seven listed types, so any of them can be compared as plain
        // text.
        COMPATIBLE_TYPES.put(
            FileType.TEXT,
            new HashSet<>(Arrays.asList(
                FileType.BINARY,
                FileType.JSON,
                FileType.TEXT,
                FileType.XML,
                FileType.EDIFACT,
                FileType.X12,
                FileType.TRADACOMS
            ))
        );
        // XML, EDIFACT, X12, TRADACOMS and JSON strategies each accept only payloads of their own
        // type.
        COMPATIBLE_TYPES.put(
            FileType.XML,
            new HashSet<>(Arrays.asList(
                FileType.XML
            ))
        );
        COMPATIBLE_TYPES.put(
            FileType.EDIFACT,
            new HashSet<>(Arrays.asList(
                FileType.EDIFACT
            ))
        );
        COMPATIBLE_TYPES.put(
            FileType.X12,
            new HashSet<>(Arrays.asList(
                FileType.X12
            ))
        );
        COMPATIBLE_TYPES.put(
            FileType.TRADACOMS,
            new HashSet<>(Arrays.asList(
                FileType.TRADACOMS
            ))
        );
        // BINARY accepts the same seven types as TEXT.
        COMPATIBLE_TYPES.put(
            FileType.BINARY,
            new HashSet<>(Arrays.asList(
                FileType.BINARY,
                FileType.JSON,
                FileType.TEXT,
                FileType.EDIFACT,
                FileType.X12,
                FileType.TRADACOMS,
                FileType.XML
            ))
        );
        COMPATIBLE_TYPES.put(
            FileType.JSON,
            new HashSet<>(Arrays.asList(
                FileType.JSON
            ))
        );
    }

    /**
     * A null or zero-length array counts as TEXT without any parsing; otherwise the bytes are
     * decoded as UTF-8 and checked with UTF-8 as the encoding, so the parsers see bytes re-encoded
     * from that string.
     */
    public static FileType identifyFileType(byte[] payload) {
        if (ArrayUtils.isEmpty(payload)) {
            return FileType.TEXT;
        }
        return identifyFileType(new String(payload, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * Returns the first format the payload parses as, in the order XML, JSON, EDIFACT, X12,
     * TRADACOMS; a null or empty string, or one that matches none of them, gives TEXT.
     */
    public static FileType identifyFileType(String payload, Charset encoding) {
        if (StringUtils.isEmpty(payload)) {
            return FileType.TEXT;
        }

        //JSON and XML detection is done using payload that is trimmed
        try {
            payload = StringUtils.trimToEmpty(payload);
        } catch (Exception ex) {
            throw new IllegalArgumentException("File type identification failed: couldn't trim payload before checking type. " + ex.getMessage(), ex);
        }

        // Built from the trimmed string, so the three EDI parsers below also receive the payload
        // without leading or trailing whitespace.
        byte[] payloadAsBytes = payload.getBytes(encoding);

        if (XMLUtils.isValidXmlDocument(payloadAsBytes)) {
            return FileType.XML;
        } else {
            log.trace("XML parsing failed while file type identification.");
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonTree = objectMapper.readTree(payload);
            // Only an object or array counts: a bare scalar such as 42 or "abc" parses as JSON but
            // still falls through to the EDI checks.
            if (jsonTree != null
                    && !jsonTree.isNull()
                    && (jsonTree.isObject() || jsonTree.isArray())) {
                return FileType.JSON;
            }
        } catch (Exception ex) {
            log.trace("JSON parsing failed while file type identification.");
        }
        // Each parser is tried in turn; a non-empty result map means it recognised the payload,
        // and an exception is only logged at trace level so that the next format is tried.
        DocumentParser parser = null;
        try {
            parser = new EDIFACTParser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.EDIFACT;
            }
        } catch (Exception ex) {
            log.trace("EDIFACT parsing failed while file type identification.");
        }

        try {
            parser = new X12Parser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.X12;
            }
        } catch (Exception ex) {
            log.trace("X12 parsing failed while file type identification.");
        }

        try {
            parser = new TradacomsParser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.TRADACOMS;
            }
        } catch (Exception ex) {
            log.trace("TRADACOMS parsing failed while file type identification.");
        }
        return FileType.TEXT;
    }

    /**
     * Looks up the set for the strategy type and checks the actual type against it, e.g. actual
     * XML with a TEXT strategy gives true, while actual TEXT with an XML strategy gives false.
     */
    public static boolean areCompatibleForComparing(FileType actualFileType, FileType comparisonStrategyType) {
        return COMPATIBLE_TYPES.get(comparisonStrategyType)
            .contains(actualFileType);
    }

    /**
     * Both public wrappers pass a field name that selects the MESSAGE or PARTNER branch in the
     * shared extraction below.
     */
    public static String extractMessageValueFromPayload(FileType messageType, String expression, byte[] payload) {
        return extractValueFromPayload("MESSAGE", messageType, expression, payload);
    }

    public static String extractPartnerValueFromPayload(FileType messageType, String expression, byte[] payload) {
        return extractValueFromPayload("PARTNER", messageType, expression, payload);
    }

    /**
     * Returns the value that expression names for the given payload type; the word AUTO asks for
     * automatic extraction, any other non-XPath expression is returned unchanged, and exceptions,
     * including the empty-result ones thrown here, end in the catch below, which returns DEFAULT.
     */
    private static String extractValueFromPayload(String fieldName, FileType messageType, String expression, byte[] payload) {
        try {
            switch (messageType) {
                case XML:
                    // For XML, a non-blank XPath is evaluated against the payload; an empty result
                    // is thrown so that the catch turns it into DEFAULT.
                    if (StringUtils.isNotBlank(expression) && XMLUtils.isXPathString(expression)) {
                        String extractedValue = XMLUtils.extractValues(expression, payload);
                        if (StringUtils.isEmpty(extractedValue)) {
                            throw new IllegalArgumentException("Error occurred while trying to parse " + fieldName
                                    + " field from inbound XML message. Result is empty. DEFAULT value will be used"
                            );
                        }
                        return extractedValue;
                    } else {
                        // For XML, AUTO is not evaluated and maps straight to DEFAULT.
                        if ("AUTO".equals(expression)) {
                            return "DEFAULT";
                        } else {
                            return expression;
                        }
                    }
                case EDIFACT:
                    if ("AUTO".equals(expression)) {
                        EDIFACTParser edifactParser = new EDIFACTParser(null);
                        Map<String, String> parsingResult = edifactParser.parse(payload);
                        String extractedValue = null;
                        if ("MESSAGE".equals(fieldName)) {
                            // MESSAGE joins type, form and version with no separator, e.g. ORDERS,
                            // D and 96A give ORDERSD96A; PARTNER is the sender value alone.
                            extractedValue = parsingResult.get("EDIMessageType") + parsingResult.get("EDIMessageForm") + parsingResult.get("EDIMessageVersion");
                        } else {
                            extractedValue = parsingResult.get("EDISender");
                        }

                        if (StringUtils.isEmpty(extractedValue)) {
                            throw new IllegalArgumentException("Error occurred while trying to parse " + fieldName
                                    + " field from inbound EDI message. Result is empty. DEFAULT value will be used"
                            );
                        }
                        return extractedValue;
                    } else {
                        return expression;
                    }
                case X12:
                    if ("AUTO".equals(expression)) {
                        X12Parser x12Parser = new X12Parser();
                        Map<String, String> parsingResult = x12Parser.parse(payload);
                        String extractedValue = null;
                        if ("MESSAGE".equals(fieldName)) {
                            Integer version = null;
                            try {
                                // The version is parsed as an integer, which drops leading zeros:
                                // 004010 becomes 4010 and, with set 850, gives 850_4010. A
                                // non-numeric version is kept as the raw string.
                                version = Integer.parseInt(parsingResult.get("X12Version"));
                            } catch (NumberFormatException ex) {
                                log.debug("X12Version property of message is not a number. String value will be used.");
                            }
                            String versionString = version != null ? version.toString() : parsingResult.get("X12Version");
                            extractedValue = parsingResult.get("X12SetID") + "_" + versionString;
                        } else {
                            extractedValue = parsingResult.get("X12Sender");
                        }
                        if (StringUtils.isEmpty(extractedValue)) {
                            throw new IllegalArgumentException("Error occurred while trying to parse " + fieldName
                                    + " field from inbound X12 message. Result is empty. DEFAULT value will be used"
                            );
                        }
                        return extractedValue;
                    } else {
                        return expression;
                    }
                // Every type not handled above, TRADACOMS, JSON, TEXT and BINARY among them, gets
                // no payload parsing: AUTO gives DEFAULT and anything else is returned as given.
                default:
                    if ("AUTO".equals(expression)) {
                        return "DEFAULT";
                    } else {
                        return expression;
                    }
            }
        } catch (Exception ex) {
            // Logs the cause and falls back to DEFAULT, so callers get DEFAULT instead of an
            // exception.
            log.error("Error occurred while parsing 'message' and 'partner' elements of message: " + ex.getMessage(), ex);
            return "DEFAULT";
        }
    }

    /**
     * Returns the first order number found in an XML payload by the semicolon-separated XPath
     * list, cut to 50 characters; the default comes back for non-XML types, an empty payload, no
     * expressions, no match or an exception.
     */
    public static String fetchOrderNumberFromPayload(byte[] decompressedMessage,
                                                     FileType messageType,
                                                     String compressedOrderExpressions,
                                                     String defaultOrderNumberValue,
                                                     boolean useAlphaNumericOrderNumber) {
        String result = defaultOrderNumberValue;
        try {
            Set<String> orderExpressions = new HashSet<>();
            if (StringUtils.isNotBlank(compressedOrderExpressions)) {
                // Expressions are split on semicolons into a HashSet, so duplicates collapse and
                // the order in which they are tried follows the set rather than the input string.
                orderExpressions.addAll(Arrays.asList(compressedOrderExpressions.split(";")));
            }
            if (ArrayUtils.isNotEmpty(decompressedMessage)
                    && CollectionUtils.isNotEmpty(orderExpressions)
                    && FileType.XML.equals(messageType)) {
                String orderNumFromPayload = null;
                // The alphanumeric variant strips non-word characters and underscores; the numeric
                // one keeps only digits and drops leading zeros.
                if (useAlphaNumericOrderNumber) {
                    orderNumFromPayload = Utils.getAlphaNumericValueFromXmlByXPath(decompressedMessage, orderExpressions);
                } else {
                    orderNumFromPayload = Utils.getDigitalValueFromXmlByXPath(decompressedMessage, orderExpressions);
                }
                if (orderNumFromPayload != null) {
                    // Values longer than 50 characters are cut, e.g. a 64-character value keeps
                    // its first 50.
                    if (orderNumFromPayload.length() > 50) {
                        orderNumFromPayload = orderNumFromPayload.substring(0, 50);
                    }
                    result = orderNumFromPayload;
                }
            }
        } catch (Exception ex) {
            log.error(String.format("Couldn't fetch order number from the payload. Default value: '%s' will be returned. Cause: %s", defaultOrderNumberValue, ex.getMessage()), ex);
        }
        return result;
    }

    /**
     * Only XML and JSON have their own extension; every other type, including BINARY and the EDI
     * formats, gets txt.
     */
    public static String getExtensionByFileType(FileType fileType) {
        switch (fileType) {
            case XML:
                return "xml";
            case JSON:
                return "json";
            default:
                return "txt";
        }
    }
}
