/*
 * Carries one agent plus a lazily created list of request items, and is the body that the
 * recording service reads to start recording on that agent.
 */
package com.garravan.irt.testing.testcase.recording.dto;

import com.garravan.irt.common.model.Agent;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Groups the recording requests to start on the side of one agent.
 */
@Setter
@Getter
@NoArgsConstructor
@ToString
public class StartRecordingRequestEntry {

    private Agent agent;
    private List<StartRecordingRequestEntryItem> startRecordingRequestEntryItems;

    public StartRecordingRequestEntry(Agent agent) {
        this.agent = agent;
    }

    /**
     * Creates an empty list on first access, so callers may add items directly and never receive
     * null.
     */
    public List<StartRecordingRequestEntryItem> getStartRecordingRequestEntryItems() {
        if (startRecordingRequestEntryItems == null) {
            startRecordingRequestEntryItems = new LinkedList<>();
        }
        return startRecordingRequestEntryItems;
    }
}
