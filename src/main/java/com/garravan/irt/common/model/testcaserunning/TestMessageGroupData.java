/*
 * Describes a message group of a test run that is to be sent: how many inbound messages it has and
 * its automatic polling settings.
 */
package com.garravan.irt.common.model.testcaserunning;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message group of a test run to be sent. Two instances are equal when they refer to the same
 * test run and group, whatever the polling settings.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public class TestMessageGroupData implements Serializable {

    @EqualsAndHashCode.Include
    private String testRunId;

    @EqualsAndHashCode.Include
    private String groupId;

    /**
     * These fields stay out of equals and hashCode, so they can change freely; changing testRunId
     * or groupId while the object is stored in a hash collection loses the entry.
     */
    private int inboundMessagesCount;
    private String automaticMessagePollingRequestId;
    private boolean disableAutomaticPolling;

    /**
     * Leaves the count at 0 and the polling settings unset.
     */
    public TestMessageGroupData(String testRunId, String groupId) {
        this.testRunId = testRunId;
        this.groupId = groupId;
    }
}
