/*
 * Turns the stored rules text back into rows for display. The creator reuses toRow, so uploaded
 * and stored rows are split into fields the same way.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the stored rules CSV: tag;object type;name key 1..6, ';' separated with '|' as escape.
 */
public final class NamingConventionRuleCsvRowConverter {

    /**
     * Holds static helpers only; the private constructor blocks instances.
     */
    private NamingConventionRuleCsvRowConverter() {
    }

    /**
     * Blank rows are skipped; empty name keys are dropped. A null text gives no rows.
     */
    public static List<NamingConventionRuleCsvRow> convertCsvStringToObjectForDisplay(String rulesCsv) {
        List<NamingConventionRuleCsvRow> rows = new ArrayList<>();
        // Blank text, not only null, gives an empty list without opening a reader.
        if (StringUtils.isBlank(rulesCsv)) {
            return rows;
        }
        // The '|' escape and ';' separator match the CSVWriter setup in
        // NamingConventionRuleCsvRowCreator, so text written there reads back field for field.
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(rulesCsv))
                .withCSVParser(new CSVParserBuilder().withEscapeChar('|').withSeparator(';').build())
                .build()) {
            String[] csvRecord;
            while ((csvRecord = reader.readNext()) != null) {
                // Rows with fewer than two fields or a blank tag are skipped, not rejected; for
                // example "TAG" alone or ";X;Y" yields no row.
                if (csvRecord.length < 2 || StringUtils.isBlank(csvRecord[0])) {
                    continue;
                }
                rows.add(toRow(csvRecord));
            }
        } catch (IOException | CsvValidationException e) {
            // Read errors become NamingConventionRulesException, which carries only the cause's
            // message.
            throw new NamingConventionRulesException("Stored naming convention rules can't be read: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Package-visible so the creator can share it. Callers must pass at least two fields, or index
     * 1 throws. It trims the tag and type, and for keys from the third field on it trims and drops
     * empty ones: "T; X ;a; ;b" gives type X and keys [a, b].
     */
    static NamingConventionRuleCsvRow toRow(String[] csvRecord) {
        NamingConventionRuleCsvRow row = new NamingConventionRuleCsvRow();
        row.setName(csvRecord[0].trim());
        row.setObjectType(csvRecord[1].trim());
        Arrays.stream(csvRecord).skip(2).map(String::trim).filter(StringUtils::isNotEmpty).forEach(row.getNameKeys()::add);
        return row;
    }
}
