/*
 * Builds pieces of a Word document with Apache POI (bold headings, plain paragraphs, a two-column
 * name/value table and a header-plus-rows table) and then writes the document into an in-memory
 * stream paired with a file name. describeTrackedObject returns an insertion-ordered map, and
 * addPropertiesTable renders it in that order. Each table is followed by an empty paragraph, so
 * the next content starts in its own paragraph after the table. toResult closes the document, so
 * it must be the last call made on it.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.Agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Word (docx) building blocks shared by the CPI and PI/PO scenario documentation.
 */
final class ScenarioDocumentationDocxUtils {

    private ScenarioDocumentationDocxUtils() {
    }

    /**
     * The heading is only a bold run with a point size in a plain paragraph. No Word heading style
     * is set, so the paragraph carries no outline level.
     */
    static void addHeading(XWPFDocument document, String text, int fontSize) {
        XWPFParagraph paragraph = document.createParagraph();
        XWPFRun run = paragraph.createRun();
        run.setBold(true);
        run.setFontSize(fontSize);
        run.setText(StringUtils.defaultString(text));
    }

    static void addText(XWPFDocument document, String text) {
        document.createParagraph().createRun().setText(StringUtils.defaultString(text));
    }

    /**
     * Two-column table of names and values; null values are written empty.
     */
    static void addPropertiesTable(XWPFDocument document, Map<String, String> properties) {
        // The table always gets at least one row, because createTable is given max(size, 1). For
        // example, 3 properties give 3 rows, while an empty map gives 1 row with two blank cells.
        XWPFTable table = document.createTable(Math.max(properties.size(), 1), 2);
        int rowIndex = 0;
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // Rows follow the map's iteration order, so a LinkedHashMap such as the one from
            // describeTrackedObject keeps its insertion order in the table.
            XWPFTableRow row = table.getRow(rowIndex++);
            row.getCell(0).setText(StringUtils.defaultString(property.getKey()));
            row.getCell(1).setText(StringUtils.defaultString(property.getValue()));
        }
        document.createParagraph();
    }

    /**
     * Table with a header row and one row per value list.
     */
    static void addTable(XWPFDocument document, List<String> header, List<List<String>> rows) {
        // Row 0 holds the header, so data row i is written to table row i + 1. The column count
        // comes from the header alone.
        XWPFTable table = document.createTable(rows.size() + 1, header.size());
        for (int column = 0; column < header.size(); column++) {
            table.getRow(0).getCell(column).setText(header.get(column));
        }
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<String> values = rows.get(rowIndex);
            // Values beyond the header width are dropped, and missing values leave cells empty.
            // For example, a 3-column header with a 5-value row writes only the first 3 values,
            // and a 2-value row leaves the third cell blank.
            for (int column = 0; column < header.size() && column < values.size(); column++) {
                table.getRow(rowIndex + 1).getCell(column).setText(StringUtils.defaultString(values.get(column)));
            }
        }
        document.createParagraph();
    }

    /**
     * Name, type, version and change data of a tracked object, plus the agent it belongs to.
     */
    static Map<String, String> describeTrackedObject(TrackedObject trackedObject, Agent agent) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("Name", trackedObject.getDisplayedName());
        properties.put("Technical name", trackedObject.getName());
        // A missing object type gives a null value, which addPropertiesTable writes as an empty
        // cell.
        properties.put("Type", trackedObject.getObjectType() == null ? null : trackedObject.getObjectType().getTitle());
        properties.put("Version", trackedObject.getVersion());
        // The software component row appears only when the value is present, whereas the other
        // null values still get a row with an empty cell.
        if (trackedObject.getSwcName() != null) {
            properties.put("Software component", trackedObject.getSwcName());
        }
        properties.put("Last change", formatDate(trackedObject.getLastChangeDate()));
        properties.put("Changed by", trackedObject.getChangeBy());
        // The agent may be null, and then the table simply has no System row.
        if (agent != null) {
            properties.put("System", agent.getSystemId());
        }
        return properties;
    }

    static String formatDate(java.util.Date date) {
        // A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class between
        // callers. The JVM default time zone applies, and null stays null, so the table shows an
        // empty cell.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * The written document with its file name "&lt;name&gt;_documentation.docx" (characters not
     * allowed in file names replaced by "_").
     */
    static MutablePair<String, ByteArrayOutputStream> toResult(XWPFDocument document, String name) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        document.write(outputStream);
        // The document is closed right after writing, so callers cannot add to it afterwards.
        document.close();
        // A null or blank name falls back to "scenario", and each of \ / : * ? " < > | becomes
        // "_". For example, "A/B:C" gives "A_B_C_documentation.docx".
        String fileName = StringUtils.defaultIfBlank(name, "scenario").replaceAll("[\\\\/:*?\"<>|]", "_") + "_documentation.docx";
        return new MutablePair<>(fileName, outputStream);
    }
}
