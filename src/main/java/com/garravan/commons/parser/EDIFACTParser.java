/*
 * parse first decodes the payload as ISO-8859-1, which maps every byte to one character, so the
 * UNB syntax identifier can be read before the real charset is known. When the configured or
 * identified charset differs, it decodes and splits again. parseSegments applies the UNA
 * separators or the defaults and checks that UNB comes first. parse then finds the first UNH and
 * copies the sender, receiver and message identifier components into the result map.
 */
package com.garravan.commons.parser;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the envelope of a UN/EDIFACT interchange: the optional UNA service string advice (which
 * overrides the default separators), the UNB interchange header and the first UNH message header.
 * <p>
 * Result keys: EDISender, EDISenderQualifier, EDIReceiver, EDIReceiverQualifier (UNB S002/S003),
 * EDIMessageType, EDIMessageForm (version, e.g. "D"), EDIMessageVersion (release, e.g. "96A"),
 * EDIControllingAgency (e.g. "UN") and EDISubsetIdentifier (association assigned code, e.g.
 * "EAN008") from UNH S009. Absent values are not put in the map.
 */
public class EDIFACTParser extends DocumentParser {

    private static final Pattern TAG_PATTERN = Pattern.compile("[A-Z0-9]{3}");
    private static final int UNA_LENGTH = 9;

    /**
     * Null means the charset is worked out again from the UNB syntax identifier on every parse.
     */
    private final Charset charset;

    public EDIFACTParser() {
        this(null);
    }

    /**
     * @param charset charset of the payload; null means the one named by the UNB syntax
     *                identifier (UTF-8 when the identifier is unknown)
     */
    public EDIFACTParser(Charset charset) {
        this.charset = charset;
    }

    @Override
    public Map<String, String> parse(byte[] payload) {
        List<Segment> segments = parseSegments(decode(payload, StandardCharsets.ISO_8859_1));
        // Component 0 of UNB element 0 is the syntax identifier: "UNB+UNOC:3+..." gives "UNOC", so
        // Latin-1 is kept and no second pass runs, while "UNOY" leads to a UTF-8 re-parse.
        Charset payloadCharset = charset != null ? charset : charsetOfSyntaxIdentifier(segments.get(0).value(0, 0));
        if (!StandardCharsets.ISO_8859_1.equals(payloadCharset)) {
            segments = parseSegments(decode(payload, payloadCharset));
        }

        Segment unb = segments.get(0);
        Segment unh = segments.stream()
            .filter(segment -> "UNH".equals(segment.tag()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("EDIFACT interchange has no UNH message header"));
        // UNB elements 1 and 2 are sender and receiver, and UNH element 1 is the message
        // identifier; if the first component of any of them is missing or blank, the interchange
        // is rejected.
        if (StringUtils.isBlank(unb.value(1, 0)) || StringUtils.isBlank(unb.value(2, 0)) || StringUtils.isBlank(unh.value(1, 0))) {
            throw new IllegalArgumentException("EDIFACT interchange has no sender, receiver or message type");
        }

        Map<String, String> result = new HashMap<>();
        putIfPresent(result, "EDISender", unb.value(1, 0));
        putIfPresent(result, "EDISenderQualifier", unb.value(1, 1));
        putIfPresent(result, "EDIReceiver", unb.value(2, 0));
        putIfPresent(result, "EDIReceiverQualifier", unb.value(2, 1));
        // For "UNH+1+ORDERS:D:96A:UN:EAN008'" these five keys get ORDERS, D, 96A, UN and EAN008 in
        // order.
        putIfPresent(result, "EDIMessageType", unh.value(1, 0));
        putIfPresent(result, "EDIMessageForm", unh.value(1, 1));
        putIfPresent(result, "EDIMessageVersion", unh.value(1, 2));
        putIfPresent(result, "EDIControllingAgency", unh.value(1, 3));
        putIfPresent(result, "EDISubsetIdentifier", unh.value(1, 4));
        return result;
    }

    /**
     * Splits the interchange into segments, the first of which is UNB. UNA, when present, is not
     * returned.
     */
    private static List<Segment> parseSegments(String text) {
        char componentSeparator = ':';
        char elementSeparator = '+';
        Character releaseCharacter = '?';
        char segmentTerminator = '\'';
        if (text.startsWith("UNA")) {
            // UNA is the tag plus six fixed characters: component separator, element separator,
            // decimal mark, release character, a reserved position and segment terminator.
            if (text.length() < UNA_LENGTH) {
                throw new IllegalArgumentException("EDIFACT UNA segment is incomplete");
            }
            componentSeparator = text.charAt(3);
            elementSeparator = text.charAt(4);
            // A space in the release position means the interchange uses no release character.
            releaseCharacter = text.charAt(6) == ' ' ? null : text.charAt(6);
            segmentTerminator = text.charAt(8);
            // The UNA characters are cut off before splitting, so UNA never becomes a segment and
            // its own punctuation is not read as separators.
            text = text.substring(UNA_LENGTH);
        }
        List<String> rawSegments = splitSegments(text, segmentTerminator, releaseCharacter);
        // UNB must be the first segment and must be followed by the element separator in use;
        // empty text also fails here.
        if (rawSegments.isEmpty() || !rawSegments.get(0).startsWith("UNB" + elementSeparator)) {
            throw new IllegalArgumentException("EDIFACT interchange must start with UNA or UNB");
        }
        List<Segment> segments = new ArrayList<>(rawSegments.size());
        for (String rawSegment : rawSegments) {
            List<String> parts = split(rawSegment, elementSeparator, releaseCharacter);
            // Only the segment code counts; explicit nesting indicators after it are ignored.
            String tag = split(parts.get(0), componentSeparator, releaseCharacter).get(0);
            // The part before the first element separator is the tag, the rest are data elements;
            // TAG_PATTERN requires three uppercase letters or digits.
            segments.add(toSegment(tag, parts.subList(1, parts.size()), TAG_PATTERN, componentSeparator, releaseCharacter));
        }
        return segments;
    }

    /**
     * Character repertoires of ISO 9735: UNOA to UNOC are covered by Latin-1, UNOD to UNOF by the
     * matching ISO 8859 parts, UNOW and UNOY are UTF-8.
     */
    private static Charset charsetOfSyntaxIdentifier(String syntaxIdentifier) {
        // A null identifier is treated as empty and falls to the UTF-8 default, like any unknown
        // code.
        return switch (StringUtils.defaultString(syntaxIdentifier)) {
            case "UNOA", "UNOB", "UNOC" -> StandardCharsets.ISO_8859_1;
            case "UNOD" -> Charset.forName("ISO-8859-2");
            case "UNOE" -> Charset.forName("ISO-8859-5");
            case "UNOF" -> Charset.forName("ISO-8859-7");
            default -> StandardCharsets.UTF_8;
        };
    }
}
