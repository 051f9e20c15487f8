/*
 * parse reads the delimiters from the fixed ISA layout before any splitting: the element separator
 * at position 3, and the component separator and segment terminator just after the sixteenth
 * element separator. It then splits segments and elements with no release character, requires ISA
 * to have exactly 16 elements and an ST segment to exist, and maps trimmed ISA party and version
 * values and ST01 into the result.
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
 * Reads the envelope of an ANSI ASC X12 interchange. The ISA header defines the delimiters: the
 * character after "ISA" is the element separator, ISA16 is the component separator and the
 * character after ISA16 is the segment terminator.
 * <p>
 * Result keys: X12SenderQualifier, X12Sender (ISA05/ISA06), X12ReceiverQualifier, X12Receiver
 * (ISA07/ISA08), X12Version (ISA12, e.g. "00401") and X12SetID (ST01 of the first transaction set,
 * e.g. "850"). The padding of the fixed-width ISA values is removed.
 */
public class X12Parser extends DocumentParser {

    private static final Pattern TAG_PATTERN = Pattern.compile("[A-Z0-9]{2,3}");
    private static final int ISA_ELEMENT_COUNT = 16;

    @Override
    public Map<String, String> parse(byte[] payload) {
        String text = decode(payload, StandardCharsets.UTF_8);
        if (!text.startsWith("ISA") || text.length() < 4) {
            throw new IllegalArgumentException("X12 interchange must start with an ISA segment");
        }
        char elementSeparator = text.charAt(3);
        // A letter, digit or whitespace here means the text is not an ISA header with a usable
        // delimiter.
        if (Character.isLetterOrDigit(elementSeparator) || Character.isWhitespace(elementSeparator)) {
            throw new IllegalArgumentException("Invalid X12 element separator '" + elementSeparator + "'");
        }
        // ISA16 follows the 16th element separator and is one character long; the segment
        // terminator comes right after it.
        int isa16Position = StringUtils.ordinalIndexOf(text, String.valueOf(elementSeparator), ISA_ELEMENT_COUNT) + 1;
        // ordinalIndexOf returns -1 when there are fewer than 16 separators, which becomes 0 after
        // the +1; the second test makes sure the terminator position exists.
        if (isa16Position <= 0 || isa16Position + 1 >= text.length()) {
            throw new IllegalArgumentException("X12 ISA segment is incomplete");
        }
        char componentSeparator = text.charAt(isa16Position);
        char segmentTerminator = text.charAt(isa16Position + 1);

        List<Segment> segments = new ArrayList<>();
        // X12 has no release character, so null is passed to every split.
        for (String rawSegment : splitSegments(text, segmentTerminator, null)) {
            List<String> parts = split(rawSegment, elementSeparator, null);
            segments.add(toSegment(parts.get(0), parts.subList(1, parts.size()), TAG_PATTERN, componentSeparator, null));
        }
        Segment isa = segments.get(0);
        // Counting elements also catches a segment terminator that occurs inside the ISA values,
        // because that would cut ISA short.
        if (isa.elements().size() != ISA_ELEMENT_COUNT) {
            throw new IllegalArgumentException("X12 ISA segment must have 16 elements");
        }
        Segment st = segments.stream()
            .filter(segment -> "ST".equals(segment.tag()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("X12 interchange has no ST transaction set header"));

        Map<String, String> result = new HashMap<>();
        // Element indexes are 0-based after the tag, so ISA05 is index 4; trimming turns
        // fixed-width values such as "SENDER         " into "SENDER".
        putIfPresent(result, "X12SenderQualifier", StringUtils.trim(isa.value(4, 0)));
        putIfPresent(result, "X12Sender", StringUtils.trim(isa.value(5, 0)));
        putIfPresent(result, "X12ReceiverQualifier", StringUtils.trim(isa.value(6, 0)));
        putIfPresent(result, "X12Receiver", StringUtils.trim(isa.value(7, 0)));
        putIfPresent(result, "X12Version", StringUtils.trim(isa.value(11, 0)));
        putIfPresent(result, "X12SetID", st.value(0, 0));
        return result;
    }
}
