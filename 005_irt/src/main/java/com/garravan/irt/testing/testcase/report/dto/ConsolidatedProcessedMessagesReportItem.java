/*
 * Tallies, per message and partner, processed inbound messages and test run results by comparison
 * status for a consolidated report. Identity rests on the key alone, so one item per
 * message-partner pair can be found in a collection and updated in place through incByStatus.
 * getFieldValuesList then emits the key and six counters as eight string columns in a fixed order.
 */
package com.garravan.irt.testing.testcase.report.dto;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
public class ConsolidatedProcessedMessagesReportItem {

    /**
     * equals and hashCode cover only the message-partner key, leaving the counters free to change
     * while the item sits in a hash-based collection.
     */
    @EqualsAndHashCode.Include
    private final Key key;
    private int countOfProcessedInboundMessages;
    private int countOfResultsWhichComparedWithSuccessStatus;
    private int countOfResultsWhichComparedWithErrorStatus;
    private int countOfResultsWithUnexpectedStatus;
    private int countOfResultsWithNotComparedStatus;
    private int countOfResultsWithNotReceivedStatus;

    public String getMessage() {
        return key.getMessage();
    }

    public String getPartner() {
        return key.getPartner();
    }

    /**
     * The columns are message, partner, the processed inbound count, then the five status counters
     * in field order.
     */
    public List<String> getFieldValuesList(boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(key.message);
        values.add(key.partner);
        values.add(String.valueOf(countOfProcessedInboundMessages));
        values.add(String.valueOf(countOfResultsWhichComparedWithSuccessStatus));
        values.add(String.valueOf(countOfResultsWhichComparedWithErrorStatus));
        values.add(String.valueOf(countOfResultsWithUnexpectedStatus));
        values.add(String.valueOf(countOfResultsWithNotComparedStatus));
        values.add(String.valueOf(countOfResultsWithNotReceivedStatus));
        return values;
    }

    /**
     * Adds one to the single counter matching the status, and any other constant falls to default
     * and changes nothing. countOfProcessedInboundMessages is not touched here, and a null status
     * makes the switch throw NullPointerException.
     */
    public void incByStatus(TestRunResultStatus resultStatus) {
        switch (resultStatus) {
            case SUCCESS:
                countOfResultsWhichComparedWithSuccessStatus++;
                break;
            case ERROR:
                countOfResultsWhichComparedWithErrorStatus++;
                break;
            case UNEXPECTED:
                countOfResultsWithUnexpectedStatus++;
                break;
            case NOT_COMPARED:
                countOfResultsWithNotComparedStatus++;
                break;
            case NOT_RECEIVED:
                countOfResultsWithNotReceivedStatus++;
                break;
            default:
                break;
        }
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
    }
}
