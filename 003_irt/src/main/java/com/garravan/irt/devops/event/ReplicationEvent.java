/*
 * Serializable value object that reports one status change of a replication process for an
 * organization. The static factories fix the status and fill the message. Only failed sets the
 * exception, and every other factory passes null.
 */
package com.garravan.irt.devops.event;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok builds the constructor in field declaration order: organizationId, replicationProcessId,
 * status, message, exception. The factories rely on that order, so swapping the two leading String
 * fields would silently swap the arguments.
 */
@AllArgsConstructor
@Getter
@Setter
@ToString
public class ReplicationEvent implements Serializable {

    private String organizationId;
    private String replicationProcessId;

    private Status status;

    private String message;
    /**
     * Exception is Serializable through Throwable, so a failed event can still be serialized as
     * long as its cause chain is serializable.
     */
    private Exception exception;

    public static ReplicationEvent progress(String organizationId, String replicationProcessId, String progressInfo) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.IN_PROGRESS, progressInfo, null);
    }

    public static ReplicationEvent skipped(String organizationId, String replicationProcessId, String reason) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.SKIPPED, reason, null);
    }

    public static ReplicationEvent completed(String organizationId, String replicationProcessId, String message) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.COMPLETED, message, null);
    }

    public static ReplicationEvent failed(String organizationId, String replicationProcessId, String errorMessage, Exception exception) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.FAILED, errorMessage, exception);
    }

    /**
     * The status the factories assign: progress gives IN_PROGRESS, skipped gives SKIPPED,
     * completed gives COMPLETED and failed gives FAILED.
     */
    public enum Status {
        IN_PROGRESS, SKIPPED, COMPLETED, FAILED
    }
}
