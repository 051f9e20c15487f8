/*
 * Base for serializable process requests that carry the acting user's name and technical id, the
 * organization id, and flags for using a batch SQL session and skipping the initial
 * synchronization. Subclasses fill these through one of the two constructors and check them with
 * validateCommonParams.
 */
package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public abstract class AbstractProcessRequest implements Serializable {

    protected String currentUserName;
    protected String currentUserTechnicalId;
    protected String organizationId;

    protected boolean useBatchSqlSession;

    protected boolean skipInitialSynchronization;

    /**
     * This constructor leaves skipInitialSynchronization at its default of false.
     */
    public AbstractProcessRequest(String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        this.currentUserName = currentUserName;
        this.currentUserTechnicalId = currentUserTechnicalId;
        this.organizationId = organizationId;
        this.useBatchSqlSession = useBatchSqlSession;
    }

    public AbstractProcessRequest(String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession, boolean skipInitialSynchronization) {
        this.currentUserName = currentUserName;
        this.currentUserTechnicalId = currentUserTechnicalId;
        this.organizationId = organizationId;
        this.useBatchSqlSession = useBatchSqlSession;
        this.skipInitialSynchronization = skipInitialSynchronization;
    }

    /**
     * Runs only the three blank checks on the shared fields. It never calls
     * throwIfAtLeastOneErrorRegistered, so the caller decides when to throw, after adding its own
     * checks to the same validator.
     */
    protected void validateCommonParams(
        Validator<IllegalArgumentException> validator
    ) {
        validator.requireStringIsNotBlank(currentUserName, "Current user name must be defined");
        validator.requireStringIsNotBlank(currentUserTechnicalId, "Current user technical id must be defined");
        validator.requireStringIsNotBlank(organizationId, "Organization id must be defined");
    }
}
