/*
 * Builds cell contents for an Excel report of payload differences, using Apache POI.
 * printDifferences gathers a report entry's old-version and new-version diff blocks through
 * fillDifferences. fillDifferences formats each block in fillDifferencesInner and appends the
 * pieces through addStringToDifferences. A shared length counter caps each side at about
 * MAX_STR_LENGTH characters. The joined text goes into the row's cells, and the row height is
 * scaled by the number of entries; getLinkStyle and addLink separately style truncated cells as
 * hyperlinks.
 */
package com.garravan.irt.util;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.common.util.encoding.PayloadEncoder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReportBuilderUtils {

    /**
     * Character budget per column, which keeps text below Excel's limit of 32,767 characters per
     * cell.
     */
    private static final int MAX_STR_LENGTH = 16_000;

    public static void fillDifferences(List<String> expectedDifferences, List<String> actualDifferences, DiffReport diffReport) {
        // Mutable counter passed by reference, so the string lengths added by the helpers
        // accumulate across all blocks of one side.
        Wrapper<Integer> currentLength = new Wrapper<>(0);

        for (List<DiffLine> element : diffReport.getOldVersionDifferences()) {
            // Stops once addStringToDifferences has marked the budget as spent by setting the
            // counter above MAX_STR_LENGTH.
            if (currentLength.getItem() > MAX_STR_LENGTH) {
                break;
            }
            // The number of the block's first line serves as its starting index in the header
            // text.
            fillDifferencesInner(expectedDifferences, element, diffReport.getElementName(), diffReport.getFileType(), element.get(0).getNumber(), currentLength);
        }

        // Reset so that the actual column gets its own full budget, independent of the expected
        // column.
        currentLength.setItem(0);
        for (List<DiffLine> element : diffReport.getNewVersionDifferences()) {
            if (currentLength.getItem() > MAX_STR_LENGTH) {
                break;
            }
            fillDifferencesInner(actualDifferences, element, diffReport.getElementName(), diffReport.getFileType(), element.get(0).getNumber(), currentLength);
        }
    }

    /**
     * Null becomes an empty string, and longer text is cut to 16,000 characters plus an ellipsis,
     * so a result is at most 16,003 characters.
     */
    public static String getStringForWritingToCell(String str) {
        if (str == null) {
            return "";
        }
        if (str.length() > MAX_STR_LENGTH) {
            return str.substring(0, MAX_STR_LENGTH) + "...";
        }
        return str;
    }

    public static XSSFCellStyle getLinkStyle(XSSFWorkbook workbook) {
        // Each call adds a new style and font to the workbook.
        XSSFCellStyle linkStyle = workbook.createCellStyle();
        Font linkFont = workbook.createFont();
        linkFont.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        linkFont.setUnderline(Font.U_SINGLE);
        linkStyle.setFont(linkFont);
        linkStyle.setBorderTop(BorderStyle.THIN);
        linkStyle.setBorderBottom(BorderStyle.THIN);
        linkStyle.setBorderLeft(BorderStyle.THIN);
        linkStyle.setBorderRight(BorderStyle.THIN);
        linkStyle.setAlignment(HorizontalAlignment.CENTER);
        linkStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return linkStyle;
    }

    public static void addLink(CreationHelper helper, XSSFCell cell, String text, String url, XSSFCellStyle linkStyle) {
        Hyperlink testedLink = helper.createHyperlink(HyperlinkType.URL);
        testedLink.setAddress(url);
        // The visible text is truncated like any other cell, while the URL is set unchanged.
        cell.setCellValue(ExcelReportBuilderUtils.getStringForWritingToCell(text));
        cell.setHyperlink(testedLink);
        cell.setCellStyle(linkStyle);
    }

    public static void printDifferences(ReceivedReportEntryItem receivedResult, XSSFRow currentRow, int expectedDiffCol, int actualDifCol, int msgPropDifCol, boolean encodeDifferences) {
        List<String> expectedPayloadDifferences = new ArrayList<>();
        List<String> actualPayloadDifferences = new ArrayList<>();

        if (encodeDifferences) {
            PayloadEncoder.encodeDynamicConfigurationDifferences(receivedResult.getDynamicConfigurationDifferences());
            // Other file types have no encoded preview. If any difference exists, both lists are
            // cleared and only a notice in the actual column remains, so maxSize becomes 1.
            if (!FileType.XML.equals(receivedResult.getDifferences().getFileType()) && !FileType.JSON.equals(receivedResult.getDifferences().getFileType())) {
                fillDifferences(expectedPayloadDifferences, actualPayloadDifferences, receivedResult.getDifferences());
                if (CollectionUtils.isNotEmpty(expectedPayloadDifferences) || CollectionUtils.isNotEmpty(actualPayloadDifferences)) {
                    expectedPayloadDifferences.clear();
                    actualPayloadDifferences.clear();
                    String confidentialDataMessage = String.format("Actual message has differences, but it has sensitive data and encoded preview is not available for type %s", receivedResult.getDifferences().getFileType());
                    actualPayloadDifferences.add(confidentialDataMessage);
                }
            } else {
                // XML and JSON differences are encoded before they are formatted, so the cells
                // show encoded text.
                PayloadEncoder.encodeOldAndNewDifferences(receivedResult.getDifferences());
                fillDifferences(expectedPayloadDifferences, actualPayloadDifferences, receivedResult.getDifferences());
            }
        } else {
            fillDifferences(expectedPayloadDifferences, actualPayloadDifferences, receivedResult.getDifferences());
        }

        int maxSize = Math.max(expectedPayloadDifferences.size(), actualPayloadDifferences.size());

        if (CollectionUtils.isNotEmpty(expectedPayloadDifferences) || CollectionUtils.isNotEmpty(actualPayloadDifferences)) {
            // Row height scales with the entry count; for example, 15 points and 3 entries give
            // 45. Wrapped lines and lines inside one entry are not counted. The row must already
            // hold cells at these columns, because getCell returns null for missing ones.
            currentRow.setHeightInPoints(currentRow.getHeightInPoints() * maxSize);
            currentRow.getCell(expectedDiffCol).setCellValue(StringUtils.join(expectedPayloadDifferences, "\n"));
            currentRow.getCell(actualDifCol).setCellValue(StringUtils.join(actualPayloadDifferences, "\n"));
        }

        // Dynamic configuration differences take precedence; message property differences are used
        // only when the former are empty.
        List<String> messagePropertyDifferences = CollectionUtils.isNotEmpty(receivedResult.getDynamicConfigurationDifferences()) ? receivedResult.getDynamicConfigurationDifferences() :
                CollectionUtils.isNotEmpty(receivedResult.getMessagePropertiesDifferences()) ? receivedResult.getMessagePropertiesDifferences() : null;
        if (CollectionUtils.isNotEmpty(messagePropertyDifferences)) {
            currentRow.getCell(msgPropDifCol).setCellValue(StringUtils.join(messagePropertyDifferences, ";\n"));
            // Scales the current height again, which may already have been multiplied above.
            if (messagePropertyDifferences.size() > expectedPayloadDifferences.size() || messagePropertyDifferences.size() > actualPayloadDifferences.size()) {
                currentRow.setHeightInPoints(currentRow.getHeightInPoints() * messagePropertyDifferences.size());
            }
        }
    }

    /**
     * index is the block's first line number; header and lines are appended as separate entries
     * while the shared budget lasts.
     */
    private static void fillDifferencesInner(List<String> differences, List<DiffLine> currentElem, String elementName, FileType fileType, int index, Wrapper<Integer> currentLength) {
        if (CollectionUtils.isNotEmpty(currentElem)) {
            switch (fileType) {
                case TEXT:
                case BINARY:
                // The diff type's enum name is lowercased and capitalized, so FOO_BAR gives
                // Foo_bar. The range end adds the first source line's string length minus one:
                // index 5 with length 3 gives "5-7", and length 0 or 1 gives just "5".
                String strForAdded = String.format("%s %s %s", StringUtils.capitalize(currentElem.get(0).getDiffType().name().toLowerCase()), elementName,
                    (currentElem.get(0).getSourceLine().length() > 1) ? (index + "-" + (index + currentElem.get(0).getSourceLine().length() - 1)) : index);
                addStringToDifferences(differences, strForAdded, currentLength);
                if (currentLength.getItem() < MAX_STR_LENGTH) {
                    // Text and binary blocks show only the first line's text.
                    addStringToDifferences(differences, currentElem.get(0).getSourceLine(), currentLength);
                }
        		break;
        	    default:
                strForAdded = String.format("%s %s on line%s %s", StringUtils.capitalize(currentElem.get(0).getDiffType().name().toLowerCase()), elementName,
                    (currentElem.size() > 1) ? "s" : "",
                    (currentElem.size() > 1) ? (index + 1 + "-" + (index + currentElem.size())) : index + 1);
                addStringToDifferences(differences, strForAdded, currentLength);
                // Indentation is relative to the first line of the block, which starts at level 4.
                int startIndent = 4, delta = currentElem.get(0).getIndent();
                for (DiffLine diffLine : currentElem) {
                    if (currentLength.getItem() < MAX_STR_LENGTH) {
                        int indent = startIndent + diffLine.getIndent() - delta;
                        // Joining an array of indent nulls yields indent-1 two-space separators,
                        // so level 4 gives 6 spaces and level 0 gives none.
                        String indentString = StringUtils.join(new String[indent], "  ");
                        addStringToDifferences(differences, indentString + diffLine.getSourceLine(), currentLength);
                    } else {
                        break;
                    }
                }
        	}
        }
    }

    private static void addStringToDifferences(List<String> differences, String str, Wrapper<Integer> currentLength) {
        // A string that would reach the budget exactly or pass it is cut to the remaining room
        // plus "...". For example, a counter of 15,990 and 20 characters keep 10 of them.
        if (currentLength.getItem() + str.length() >= MAX_STR_LENGTH) {
            differences.add(str.substring(0, MAX_STR_LENGTH - currentLength.getItem()) + "...");
            // Setting the counter to 16,003 makes both the < and > budget checks stop all further
            // additions.
            currentLength.setItem(MAX_STR_LENGTH + 3);
        } else {
            differences.add(str);
            // Only string lengths are counted, not the newlines added later when joining.
            currentLength.setItem(currentLength.getItem() + str.length());
        }
    }
}
