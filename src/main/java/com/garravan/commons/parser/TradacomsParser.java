/*
 * parse decodes the payload as UTF-8, requires it to begin with "STX=", and splits it with the
 * fixed TRADACOMS delimiters; each segment's tag is the text before its first "=". It then checks
 * the STX syntax identifier, takes the first MHD and maps the STX FROM and UNTO parties and the
 * MHD TYPE into the result.
 */
package com.garravan.commons.parser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the envelope of a TRADACOMS transmission: segments end with "'", the tag is followed by
 * "=", data elements are separated by "+", components by ":" and "?" releases the next character.
 * The transmission starts with STX (syntax "ANA") and holds MHD message headers.
 * <p>
 * Result keys: TradacomsSender and TradacomsReceiver (STX FROM/UNTO code, or the name when the
 * code is empty), TradacomsMessageType and TradacomsMessageVersion (TYPE of the first MHD, e.g.
 * "ORDHDR" and "9").
 */
public class TradacomsParser extends DocumentParser {

    private static final Pattern TAG_PATTERN = Pattern.compile("[A-Z0-9]{3}");
    private static final char SEGMENT_TERMINATOR = '\'';
    private static final char TAG_SEPARATOR = '=';
    private static final char ELEMENT_SEPARATOR = '+';
    private static final char COMPONENT_SEPARATOR = ':';
    private static final Character RELEASE_CHARACTER = '?';

    @Override
    public Map<String, String> parse(byte[] payload) {
        String text = decode(payload, StandardCharsets.UTF_8);
        // Because decode strips leading whitespace, this check also guarantees that the first
        // segment built below is STX.
        if (!text.startsWith("STX" + TAG_SEPARATOR)) {
            throw new IllegalArgumentException("TRADACOMS transmission must start with an STX segment");
        }
        List<Segment> segments = new ArrayList<>();
        for (String rawSegment : splitSegments(text, SEGMENT_TERMINATOR, RELEASE_CHARACTER)) {
            // The first "=" ends the tag; any later "=" stays in the data.
            int tagEnd = rawSegment.indexOf(TAG_SEPARATOR);
            if (tagEnd < 0) {
                throw new IllegalArgumentException(String.format("TRADACOMS segment '%s' has no '=' after its tag", rawSegment));
            }
            List<String> elements = split(rawSegment.substring(tagEnd + 1), ELEMENT_SEPARATOR, RELEASE_CHARACTER);
            segments.add(toSegment(rawSegment.substring(0, tagEnd), elements, TAG_PATTERN, COMPONENT_SEPARATOR, RELEASE_CHARACTER));
        }
        Segment stx = segments.get(0);
        // The first component of STX element 0 must start with "ANA"; for example, "STX=ANA:1+..."
        // gives "ANA".
        String syntaxIdentifier = stx.value(0, 0);
        if (syntaxIdentifier == null || !syntaxIdentifier.startsWith("ANA")) {
            throw new IllegalArgumentException("TRADACOMS STX segment must name the ANA syntax");
        }
        Segment mhd = segments.stream()
            .filter(segment -> "MHD".equals(segment.tag()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("TRADACOMS transmission has no MHD message header"));
        // MHD element 0 is the message reference and element 1 is the TYPE: "MHD=1+ORDHDR:9'"
        // gives type ORDHDR and version 9.
        if (StringUtils.isBlank(mhd.value(1, 0))) {
            throw new IllegalArgumentException("TRADACOMS MHD segment has no message type");
        }

        Map<String, String> result = new HashMap<>();
        // defaultIfEmpty falls back to the name component when the code is null or empty:
        // "STX=ANA:1+:SHOP LTD+..." gives SHOP LTD.
        putIfPresent(result, "TradacomsSender", StringUtils.defaultIfEmpty(stx.value(1, 0), stx.value(1, 1)));
        putIfPresent(result, "TradacomsReceiver", StringUtils.defaultIfEmpty(stx.value(2, 0), stx.value(2, 1)));
        putIfPresent(result, "TradacomsMessageType", mhd.value(1, 0));
        putIfPresent(result, "TradacomsMessageVersion", mhd.value(1, 1));
        return result;
    }
}
