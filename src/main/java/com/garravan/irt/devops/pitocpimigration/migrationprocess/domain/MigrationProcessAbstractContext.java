/*
 * Base of the per-process progress objects. Subclasses give the title and the original request,
 * write the stage text into the protected field, and add log messages to the log object each
 * context owns.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;

import lombok.Getter;
import lombok.ToString;

/**
 * Progress of one migration process, kept in a Hazelcast map while it runs. The stage is stored
 * as text (a MigrationProcessStage name).
 */
@Getter
@ToString(callSuper = true)
public abstract class MigrationProcessAbstractContext extends AbstractProgressResult {

    /**
     * There is no setter, so only subclasses or this package can change it.
     */
    protected String stage;

    /**
     * Created with the context and never replaced, so every step of one process logs into the same
     * object.
     */
    private final MigrationLogData migrationLogData = new MigrationLogData();

    protected MigrationProcessAbstractContext(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    public abstract String getProcessTitle();

    public abstract AbstractProcessRequest getProcessRequest();
}
