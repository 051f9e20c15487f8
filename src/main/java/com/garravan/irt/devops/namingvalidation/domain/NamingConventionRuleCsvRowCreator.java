/*
 * Reads an uploaded rules file, validates each row and rewrites the accepted rows into the stored
 * CSV form that NamingConventionRuleCsvRowConverter reads back. Each row is split by the shared
 * toRow. createRow then checks the object type against the set given at construction and prefixes
 * the tag with the agent's system id. Any invalid row aborts the whole upload with a
 * NamingConventionRulesException naming its line, so no partial result is returned.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Parses an uploaded rules file (same layout as the sample: a header row, then tag;object type;name
 * keys) and checks each row against the object types the agent's platform supports.
 */
@Getter
public class NamingConventionRuleCsvRowCreator {

    /**
     * Upper bound on name keys per rule, matching the six key columns of the stored layout.
     */
    private static final int MAX_NAME_KEYS = 6;

    /**
     * Object types this creator accepts; createRow checks each row's type against this set.
     */
    private final Set<TrackedObjectType> supportedObjectTypesByPlatform;

    public NamingConventionRuleCsvRowCreator(Set<TrackedObjectType> supportedObjectTypesByPlatform) {
        this.supportedObjectTypesByPlatform = supportedObjectTypesByPlatform;
    }

    /**
     * Tag names get the agent's system id as prefix ("DEV:" + name), so rules of different agents
     * never share tags.
     */
    public NamingConventionRulesCsvRowsWithCsvFile createNamingConventionRulesCsvRowsWithCsv(MultipartFile file, Agent agent) throws CsvValidationException, IOException {
        List<NamingConventionRuleCsvRow> rows = new ArrayList<>();
        // The upload is read as UTF-8 with the ';' separator and without the '|' escape used for
        // the stored text. The first line, a header, is skipped.
        try (CSVReader reader = new CSVReaderBuilder(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))
                .withCSVParser(new CSVParserBuilder().withSeparator(';').build())
                .withSkipLines(1)
                .build()) {
            String[] csvRecord;
            int lineNumber = 1;
            while ((csvRecord = reader.readNext()) != null) {
                lineNumber++;
                // An empty line comes back as a single blank field. It is skipped without counting
                // as a rule but still advances lineNumber.
                if (csvRecord.length == 0 || (csvRecord.length == 1 && StringUtils.isBlank(csvRecord[0]))) {
                    continue;
                }
                rows.add(createRow(csvRecord, lineNumber, agent));
            }
        }
        // A file holding only a header or blank lines is rejected instead of storing empty rules.
        if (rows.isEmpty()) {
            throw new NamingConventionRulesException("The file contains no naming convention rules");
        }
        StringWriter stringWriter = new StringWriter();
        // Writes with ';' and the '|' escape to match the converter's parser; fields are quoted
        // with the default quote character.
        try (CSVWriter writer = new CSVWriter(stringWriter, ';', CSVWriter.DEFAULT_QUOTE_CHARACTER, '|', CSVWriter.DEFAULT_LINE_END)) {
            for (NamingConventionRuleCsvRow row : rows) {
                List<String> fields = new ArrayList<>();
                fields.add(row.getName());
                fields.add(row.getObjectType());
                fields.addAll(row.getNameKeys());
                writer.writeNext(fields.toArray(new String[0]));
            }
        }
        return new NamingConventionRulesCsvRowsWithCsvFile(rows, stringWriter.toString());
    }

    /**
     * The first check runs on the raw fields. "T;X" fails for having only two fields, and a blank
     * tag or type fails even when keys follow.
     */
    private NamingConventionRuleCsvRow createRow(String[] csvRecord, int lineNumber, Agent agent) {
        if (csvRecord.length < 3 || StringUtils.isAnyBlank(csvRecord[0], csvRecord[1])) {
            throw new NamingConventionRulesException(String.format("Line %d: tag, object type and at least one name key are required", lineNumber));
        }
        NamingConventionRuleCsvRow row = NamingConventionRuleCsvRowConverter.toRow(csvRecord);
        TrackedObjectType objectType;
        try {
            // valueOf needs the exact constant name after trimming, so any other spelling or
            // letter case is reported as unknown.
            objectType = TrackedObjectType.valueOf(row.getObjectType());
        } catch (IllegalArgumentException e) {
            throw new NamingConventionRulesException(String.format("Line %d: unknown object type %s", lineNumber, row.getObjectType()));
        }
        if (!supportedObjectTypesByPlatform.contains(objectType)) {
            throw new NamingConventionRulesException(String.format(
                "Line %d: object type %s is not supported for naming convention rules of this agent. Supported: %s",
                lineNumber, objectType, supportedObjectTypesByPlatform
            ));
        }
        // Checked after trimming. "T;X; ; " passes the length check but keeps no key and fails
        // here, and seven non-empty keys also fail.
        if (row.getNameKeys().isEmpty() || row.getNameKeys().size() > MAX_NAME_KEYS) {
            throw new NamingConventionRulesException(String.format("Line %d: 1 to %d name keys are expected", lineNumber, MAX_NAME_KEYS));
        }
        // The prefix is applied only after every check passes; for example, system id QA and tag
        // ORDERS give "QA:ORDERS".
        row.setName(agent.getSystemId() + ":" + row.getName());
        return row;
    }
}
