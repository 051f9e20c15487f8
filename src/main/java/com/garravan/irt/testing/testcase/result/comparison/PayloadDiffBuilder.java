/*
 * Turns two texts into line lists, diffs them with java-diff-utils and reshapes the deltas either
 * into paired blocks of DiffLine objects or into unified diff lines. buildDiffReport is the shared
 * core: binary payloads reach it as hex dumps built by toHexDump. Before the deltas are read,
 * resolveElementNames tags every line of both sides with the id of the nearest tag above it, so
 * each reported line carries that element context. The class keeps no state, all its methods are
 * static and it cannot be instantiated.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Line based comparison of two payload texts (java-diff-utils), as a {@link DiffReport} of paired
 * difference blocks or as a unified diff.
 */
public final class PayloadDiffBuilder {

    /**
     * Matches a start tag whose name is made of word characters, colons, dots or hyphens, followed
     * by whitespace and an id attribute inside the same tag; group 1 is the id value. Only the
     * first match on a line is used, so a line holding <a id="x"><b id="y"> maps to x.
     */
    private static final Pattern ELEMENT_ID = Pattern.compile("<[\\w:.-]+\\s[^>]*?\\bid=\"([^\"]+)\"");
    /**
     * Each hex dump line shows sixteen bytes, so byte offset 32 starts the third line.
     */
    private static final int BYTES_PER_BINARY_LINE = 16;

    private PayloadDiffBuilder() {
    }

    /**
     * Each delta gives one block per side; a side without lines in the delta gets an empty block.
     * Lines are numbered from 0 in their own document. elementName of a line is the id of the
     * closest preceding XML start tag having an id attribute (null for non-XML payloads).
     */
    public static DiffReport buildDiffReport(String oldText, String newText, FileType fileType, String elementName, boolean ignoreWhitespaces) {
        // Both texts are split the same way, so delta positions index directly into these lists
        // and into the element-name arrays built from them.
        List<String> oldLines = splitLines(oldText);
        List<String> newLines = splitLines(newText);
        // With ignoreWhitespaces, two lines are equal when they match after trimming the ends;
        // inner whitespace still counts, so "a  b" and "a b" still differ.
        Patch<String> patch = ignoreWhitespaces
            ? DiffUtils.diff(oldLines, newLines, (left, right) -> left.trim().equals(right.trim()))
            : DiffUtils.diff(oldLines, newLines);
        String[] oldElementNames = resolveElementNames(oldLines);
        String[] newElementNames = resolveElementNames(newLines);

        DiffReport diffReport = new DiffReport();
        diffReport.setFileType(fileType);
        diffReport.setElementName(elementName);
        for (AbstractDelta<String> delta : patch.getDeltas()) {
            // A CHANGE delta marks both sides CHANGED; any other delta type marks the old side
            // DELETED and the new side ADDED, so an insertion yields an empty DELETED block next
            // to its ADDED lines.
            DiffType oldDiffType = delta.getType() == DeltaType.CHANGE ? DiffType.CHANGED : DiffType.DELETED;
            DiffType newDiffType = delta.getType() == DeltaType.CHANGE ? DiffType.CHANGED : DiffType.ADDED;
            // Both lists grow by exactly one block per delta, so index i of the old and new
            // difference lists always refers to the same delta.
            diffReport.getOldVersionDifferences().add(toDiffLines(delta.getSource().getPosition(), delta.getSource().getLines(), oldDiffType, oldElementNames));
            diffReport.getNewVersionDifferences().add(toDiffLines(delta.getTarget().getPosition(), delta.getTarget().getLines(), newDiffType, newElementNames));
        }
        // diffExists is false only when the patch has no deltas; with ignoreWhitespaces that
        // includes texts that differ only in leading or trailing whitespace.
        diffReport.setDiffExists(!patch.getDeltas().isEmpty());
        return diffReport;
    }

    /**
     * The same comparison for binary payloads, line by line over their hex dumps.
     */
    public static DiffReport buildBinaryDiffReport(byte[] oldPayload, byte[] newPayload, String elementName) {
        // Whitespace is never ignored for hex dumps, because every dump line starts with its
        // offset and has no indentation.
        return buildDiffReport(toHexDump(oldPayload), toHexDump(newPayload), FileType.BINARY, elementName, false);
    }

    /**
     * Unified diff text (as read by diff2html) with the given number of context lines.
     */
    public static String buildUnifiedDiff(String oldText, String newText, String oldName, String newName, int contextSize) {
        List<String> oldLines = splitLines(oldText);
        List<String> newLines = splitLines(newText);
        // No trimming equalizer is used here, so lines that differ only in surrounding whitespace
        // still show up as changes.
        Patch<String> patch = DiffUtils.diff(oldLines, newLines);
        // The old lines are passed too so that context lines around each delta can be emitted; a
        // contextSize of 3 gives up to three unchanged lines before and after each change.
        List<String> unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff(oldName, newName, oldLines, patch, contextSize);
        // Lines are joined with plain newlines, without a trailing newline after the last one.
        return String.join("\n", unifiedDiff);
    }

    /**
     * Null and empty text both give an empty list, not a list with one empty line.
     */
    static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        // Limit -1 keeps trailing empty strings, so "a\n" becomes [a, ""] and differs from "a" by
        // one line; CRLF and LF line endings split alike.
        for (String line : text.split("\\r?\\n", -1)) {
            lines.add(line);
        }
        return lines;
    }

    private static List<DiffLine> toDiffLines(int position, List<String> lines, DiffType diffType, String[] elementNames) {
        List<DiffLine> diffLines = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            int number = position + index;
            String line = lines.get(index);
            diffLines.add(new DiffLine(number, diffType, line, countIndent(line), number < elementNames.length ? elementNames[number] : null));
        }
        return diffLines;
    }

    /**
     * Counts leading whitespace characters, a tab counting as one, so "\t  <x>" gives 3.
     */
    private static int countIndent(String line) {
        int indent = 0;
        while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) {
            indent++;
        }
        return indent;
    }

    /**
     * Carries the last seen id forward: lines before the first matching tag get null, a matching
     * line takes its own id, and a closing tag keeps the id of the last id-bearing tag above it.
     */
    private static String[] resolveElementNames(List<String> lines) {
        String[] elementNames = new String[lines.size()];
        String current = null;
        for (int index = 0; index < lines.size(); index++) {
            Matcher matcher = ELEMENT_ID.matcher(lines.get(index));
            if (matcher.find()) {
                current = matcher.group(1);
            }
            elementNames[index] = current;
        }
        return elementNames;
    }

    /**
     * A null payload gives an empty string, and so an empty line list; an empty array gives the
     * same.
     */
    private static String toHexDump(byte[] payload) {
        if (payload == null) {
            return "";
        }
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < payload.length; offset += BYTES_PER_BINARY_LINE) {
            // The newline goes before every line but the first, so the dump has no trailing
            // newline.
            if (offset > 0) {
                dump.append('\n');
            }
            // Each line starts with the byte offset as eight lowercase hex digits and a colon,
            // then one two-digit value per byte, e.g. "00000010: 0a ff" for the bytes 10 and -1 at
            // offsets 16 and 17.
            dump.append(String.format("%08x:", offset));
            for (int index = offset; index < Math.min(offset + BYTES_PER_BINARY_LINE, payload.length); index++) {
                dump.append(String.format(" %02x", payload[index]));
            }
        }
        return dump.toString();
    }
}
