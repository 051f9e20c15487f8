/*
 * Subclasses call decode to get text, splitSegments to cut it at the segment terminator, split to
 * cut each segment into data elements, and toSegment to check the tag and split elements into
 * components. Header values are then read with Segment.value, which removes release characters,
 * and stored with putIfPresent. Splitting never removes release sequences, so each level can apply
 * the same release rule.
 */
package com.garravan.commons.parser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base of the EDI parsers. A parser reads the envelope of an interchange and returns its header
 * values by name; a payload that is not of the parser's syntax throws IllegalArgumentException.
 * <p>
 * The helpers below split delimited EDI text. Splitting keeps release (escape) sequences, so the
 * same text can be split again at a lower level; {@link Segment#value} removes them at the end.
 */
public abstract class DocumentParser {

    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    public abstract Map<String, String> parse(byte[] payload);

    /**
     * Decodes the payload, dropping a UTF-8 byte order mark and the whitespace before the first
     * segment. Null or empty payloads are rejected.
     */
    protected static String decode(byte[] payload, Charset charset) {
        if (payload == null || payload.length == 0) {
            throw new IllegalArgumentException("Payload is empty");
        }
        int offset = 0;
        // The mark is compared as raw bytes before decoding, so it is dropped whatever charset the
        // caller passes.
        if (payload.length >= UTF8_BOM.length && Arrays.equals(payload, 0, UTF8_BOM.length, UTF8_BOM, 0, UTF8_BOM.length)) {
            offset = UTF8_BOM.length;
        }
        // stripLeading removes leading whitespace such as line breaks, so subclasses can test the
        // first segment tag with startsWith.
        return new String(payload, offset, payload.length - offset, charset).stripLeading();
    }

    /**
     * Splits at every separator that is not preceded by the release character (null when the
     * syntax has none). The release sequences stay in the parts.
     */
    protected static List<String> split(String text, char separator, Character releaseCharacter) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            // A release character consumes the next character, so a released separator does not
            // split: split("a?+b+c", '+', '?') gives ["a?+b", "c"].
            if (releaseCharacter != null && current == releaseCharacter) {
                i++;
            } else if (current == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The part after the last separator is always added, so empty text gives one empty part
        // and "a+b+" gives ["a", "b", ""].
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * Splits the text into segments at the terminator. Line breaks written between segments are
     * removed, and empty segments (for example after the last terminator) are skipped.
     */
    protected static List<String> splitSegments(String text, char segmentTerminator, Character releaseCharacter) {
        List<String> segments = new ArrayList<>();
        for (String segment : split(text, segmentTerminator, releaseCharacter)) {
            // Only CR and LF at the edges are removed; spaces and tabs stay. Example:
            // "UNB+x'\r\nUNH+y'" splits into "UNB+x", "\r\nUNH+y" and "", which become "UNB+x" and
            // "UNH+y".
            String trimmed = segment.replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
            if (!trimmed.isEmpty()) {
                segments.add(trimmed);
            }
        }
        return segments;
    }

    /**
     * Builds a segment from its tag and its raw data elements. The tag must match the syntax's tag
     * pattern, otherwise the payload is not of this syntax.
     */
    protected static Segment toSegment(String tag, List<String> rawElements, Pattern tagPattern,
                                       char componentSeparator, Character releaseCharacter) {
        if (!tagPattern.matcher(tag).matches()) {
            throw new IllegalArgumentException(String.format("Invalid segment tag '%s'", tag));
        }
        List<List<String>> elements = new ArrayList<>(rawElements.size());
        for (String element : rawElements) {
            // Components keep their release sequences here; Segment.value removes them only when a
            // value is read.
            elements.add(split(element, componentSeparator, releaseCharacter));
        }
        return new Segment(tag, elements, releaseCharacter);
    }

    protected static void putIfPresent(Map<String, String> result, String key, String value) {
        // Only null is skipped; an empty component is still stored as an empty string.
        if (value != null) {
            result.put(key, value);
        }
    }

    /**
     * A parsed segment: its tag and its data elements, each split into components.
     */
    protected record Segment(String tag, List<List<String>> elements, Character releaseCharacter) {

        /**
         * The component at the given 0-based element and component positions, without release
         * characters. Null when the segment has no such component.
         */
        String value(int elementIndex, int componentIndex) {
            // A missing element or component gives null rather than an exception, which lets
            // putIfPresent leave optional keys out.
            if (elementIndex >= elements.size() || componentIndex >= elements.get(elementIndex).size()) {
                return null;
            }
            String raw = elements.get(elementIndex).get(componentIndex);
            if (releaseCharacter == null) {
                return raw;
            }
            StringBuilder value = new StringBuilder(raw.length());
            for (int i = 0; i < raw.length(); i++) {
                char current = raw.charAt(i);
                // A release character makes the following character literal: "a??b" reads "a?b"
                // and "x?+y" reads "x+y"; a release at the very end is kept as is.
                if (current == releaseCharacter && i + 1 < raw.length()) {
                    current = raw.charAt(++i);
                }
                value.append(current);
            }
            return value.toString();
        }
    }
}
