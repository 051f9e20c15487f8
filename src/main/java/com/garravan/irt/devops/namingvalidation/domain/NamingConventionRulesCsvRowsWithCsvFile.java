/*
 * Immutable pair returned by the creator: the validated rows and the CSV text written from them.
 * The text is left out of toString output.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Parsed rules plus the CSV text to store (';' separated, '|' escape, tag names prefixed with the
 * agent's system id).
 */
@Getter
@AllArgsConstructor
@ToString
public class NamingConventionRulesCsvRowsWithCsvFile {

    private List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows;
    @ToString.Exclude
    private String csvFile;
}
