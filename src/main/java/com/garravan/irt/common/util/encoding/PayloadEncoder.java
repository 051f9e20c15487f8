/*
 * Masks diff report lines and configuration differences so that only their shape survives.
 * encodeOldAndNewDifferences rewrites every line of both sides in place through encode. encode
 * picks the XML pass, the JSON pass or plain masking by file type. The XML and JSON passes are two
 * regex sweeps each, run through replace, and they mask only the captured value parts. mask keeps
 * every code point that is not a letter or digit, so separators and quotes never move.
 */
package com.garravan.irt.common.util.encoding;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;

import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Hides sensitive data: every letter and digit of a value is replaced by {@link #MASK}, so the
 * structure (tags, keys, punctuation, lengths) stays visible while the content does not. XML keeps
 * element and attribute names, JSON keeps keys.
 */
public final class PayloadEncoder {

    public static final char MASK = '*';

    /**
     * Four alternatives because a diff line may hold only part of a document: text between two
     * tags, text before the first tag, text after the last tag, or a line with no tag at all,
     * which is masked whole.
     */
    private static final Pattern XML_TEXT = Pattern.compile(">([^<]+)<|^([^<>]+)<|>([^<>]+)$|^([^<>]+)$");
    private static final Pattern XML_ATTRIBUTE_VALUE = Pattern.compile("(=\\s*)(\"[^\"]*\"|'[^']*')");
    /**
     * Group 2 is set only when a colon follows the closing quote, which marks the string as a key;
     * escaped characters such as \" stay inside the string.
     */
    private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"(\\s*:)?");
    /**
     * The lookarounds reject a number or true/false touching a word character or a quote, so the
     * digit in a kept key such as "v2" is not masked.
     */
    private static final Pattern JSON_LITERAL = Pattern.compile("(?<![\\w\"])(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false)(?![\\w\"])");

    private PayloadEncoder() {
    }

    public static void encodeDiffReport(DiffReport diffReport) {
        encodeOldAndNewDifferences(diffReport);
    }

    /**
     * Masks the lines of both sides of the report according to its file type (XML or JSON; any
     * other type is masked as plain text).
     */
    public static void encodeOldAndNewDifferences(DiffReport diffReport) {
        if (diffReport == null) {
            return;
        }
        encodeBlocks(diffReport.getOldVersionDifferences(), diffReport.getFileType());
        encodeBlocks(diffReport.getNewVersionDifferences(), diffReport.getFileType());
    }

    /**
     * Each difference reads "name: value" (or "name=value"); the value part is masked.
     */
    public static void encodeDynamicConfigurationDifferences(List<String> differences) {
        if (differences == null) {
            return;
        }
        ListIterator<String> iterator = differences.listIterator();
        while (iterator.hasNext()) {
            String difference = iterator.next();
            if (difference == null) {
                continue;
            }
            int separator = indexOfSeparator(difference);
            iterator.set(separator < 0 ? mask(difference) : difference.substring(0, separator + 1) + mask(difference.substring(separator + 1)));
        }
    }

    /**
     * Null and empty text come back unchanged; any other type, null included, masks the whole
     * line, tags and keys too.
     */
    public static String encode(String text, FileType fileType) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        if (FileType.XML.equals(fileType)) {
            return encodeXml(text);
        }
        if (FileType.JSON.equals(fileType)) {
            return encodeJson(text);
        }
        return mask(text);
    }

    /**
     * Works per code point, so a two-char supplementary letter becomes a single MASK; "ab-12"
     * gives "**-**".
     */
    public static String mask(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        value.codePoints().forEach(codePoint -> {
            if (Character.isLetterOrDigit(codePoint)) {
                result.append(MASK);
            } else {
                result.appendCodePoint(codePoint);
            }
        });
        return result.toString();
    }

    /**
     * Example: <a b="x1">hi</a> becomes <a b="**">**</a>; the attribute pass masks "x1", then the
     * text pass finds >hi<.
     */
    static String encodeXml(String xml) {
        String withMaskedAttributes = replace(XML_ATTRIBUTE_VALUE, xml, matcher -> matcher.group(1) + mask(matcher.group(2)));
        return replace(XML_TEXT, withMaskedAttributes, matcher -> {
            if (matcher.group(1) != null) {
                return ">" + mask(matcher.group(1)) + "<";
            }
            if (matcher.group(2) != null) {
                return mask(matcher.group(2)) + "<";
            }
            if (matcher.group(3) != null) {
                return ">" + mask(matcher.group(3));
            }
            return mask(matcher.group(4));
        });
    }

    static String encodeJson(String json) {
        // Example: {"id": "A7", "n": 12} becomes {"id": "**", "n": **}; keys are put back as
        // matched, and the literal pass runs on the result.
        String withMaskedStrings = replace(JSON_STRING, json, matcher -> matcher.group(2) != null
            ? matcher.group()
            : "\"" + mask(matcher.group(1)) + "\"");
        return replace(JSON_LITERAL, withMaskedStrings, matcher -> mask(matcher.group(1)));
    }

    private static void encodeBlocks(List<List<DiffLine>> blocks, FileType fileType) {
        if (blocks == null) {
            return;
        }
        for (List<DiffLine> block : blocks) {
            for (DiffLine line : block) {
                line.setSourceLine(encode(line.getSourceLine(), fileType));
            }
        }
    }

    private static int indexOfSeparator(String difference) {
        int colon = difference.indexOf(':');
        int equals = difference.indexOf('=');
        if (colon < 0) {
            return equals;
        }
        return equals < 0 ? colon : Math.min(colon, equals);
    }

    private static String replace(Pattern pattern, String text, java.util.function.Function<Matcher, String> replacement) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement is needed because masked text keeps characters such as $ and \,
            // which appendReplacement would otherwise read as group references and escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.apply(matcher)));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
