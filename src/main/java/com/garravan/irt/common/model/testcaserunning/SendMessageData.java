/*
 * Value object naming one message of a message group within a test run, together with its polling
 * settings.
 */
package com.garravan.irt.common.model.testcaserunning;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One inbound message queued for sending during a test run. Kept in Hazelcast queues and removed
 * from them by equality, so all fields take part in equals.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class SendMessageData implements Serializable {

    /**
     * Every field feeds hashCode, so changing any of them while the object sits in a hash-based
     * collection, or is waiting to be removed by equality, makes it unfindable.
     */
    private String testRunId;
    private String groupId;
    private String messageId;
    private String automaticMessagePollingRequestId;
    private boolean disableAutomaticPolling;
}
