/*
 * Unchecked exception raised when an artifact change is refused because of a lock; it keeps the
 * lock answer and the artifact id as fields and also folds both into the message text.
 */
package com.garravan.integration.cpi.entity.lock.exception;

import lombok.Getter;

/**
 * CPI refused to change an artifact because it is locked (opened for editing) by someone.
 */
@Getter
public class CpiEntityIsLockedException extends RuntimeException {

    /**
     * What CPI told about the lock (its answer body).
     */
    private final String lockInfo;
    private final String artifactExternalId;

    public CpiEntityIsLockedException(String lockInfo, String artifactExternalId) {
        // For example, id Flow1 with lock info "open" gives the message "Artifact Flow1 is locked:
        // open"; a null argument prints as null.
        super(String.format("Artifact %s is locked: %s", artifactExternalId, lockInfo));
        this.lockInfo = lockInfo;
        this.artifactExternalId = artifactExternalId;
    }
}
