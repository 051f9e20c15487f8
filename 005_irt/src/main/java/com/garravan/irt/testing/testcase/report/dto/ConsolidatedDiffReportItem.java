/*
 * Holds one consolidated row of a diff report: a distinct combination of message, partner, status,
 * old value and new value, plus the suites, test runs and message count it affects. Equality and
 * hashing use only the key, so rows with the same difference collapse together in hash-based
 * collections. getFieldValuesList renders the row as eight ordered string columns for export.
 */
package com.garravan.irt.testing.testcase.report.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Data
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
public class ConsolidatedDiffReportItem {

    /**
     * Only this field takes part in equals and hashCode, so the sets and count can change without
     * moving the item in a hash set or map.
     */
    @EqualsAndHashCode.Include
    private final Key key;
    private Set<String> affectedTestSuiteTitles;
    private Set<String> relatedTestRuns;
    private long affectedMessagesCount;

    public String getMessage() {
        return key.getMessage();
    }

    public String getPartner() {
        return key.getPartner();
    }

    public String getOldValue() {
        return key.getOldValue();
    }

    public List<String> getFieldValuesList(boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(key.message);
        values.add(key.partner);
        values.add(key.status);
        // Double quotes become single quotes before the optional wrapping, so a value a"b is
        // emitted as "a'b" and cannot end the quoted field early.
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.replace(key.oldValue, "\"", "'"), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.replace(key.newValue, "\"", "'"), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.replace(StringUtils.join(affectedTestSuiteTitles, ", "), "\"", "'"), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(Long.toString(affectedMessagesCount), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(relatedTestRuns, ", "), wrapByDoubleQuotes));
        return values;
    }

    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        return wrap ? "\"" + value + "\"" : value;
    }

    @Data
    @ToString
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class Key {
        private String message;
        private String partner;
        private String status;
        private String oldValue;
        private String newValue;
    }
}
