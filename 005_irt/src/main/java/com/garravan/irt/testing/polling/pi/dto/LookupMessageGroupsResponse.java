/*
 * Carries the outcome of a message group lookup: the results found, a count of messages already
 * processed, and progress log lines. For JSON, the log lines are sent as one newline-joined
 * string.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@AllArgsConstructor
@ToString
public class LookupMessageGroupsResponse {

    private final List<MessageGroupLookupResult> messageGroupLookupResults;

    private final int alreadyProcessedMessagesCount;

    /**
     * Hidden from Jackson so only the joined string below appears under the name progressLogs.
     */
    @JsonIgnore
    private final List<String> progressLogs;

    /**
     * Lines ["a", "b"] become "a\nb"; an empty list gives an empty string and a null list gives
     * null.
     */
    @JsonProperty("progressLogs")
    public String getProgressLogsAsString() {
        if (progressLogs == null) {
            return null;
        }
        return StringUtils.join(progressLogs, "\n");
    }
}
