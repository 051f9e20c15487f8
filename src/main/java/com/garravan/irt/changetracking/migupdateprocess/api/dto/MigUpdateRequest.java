/*
 * Immutable request built through create and checked by validate before any process is registered.
 * validate collects every failing check first and only then throws, so one
 * IllegalArgumentException reports all problems at once.
 */
package com.garravan.irt.changetracking.migupdateprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.ToString;

/**
 * Request to enable all segments and fields of one MIG of a CPI agent.
 */
@Getter
@ToString(callSuper = true)
public class MigUpdateRequest extends AbstractProcessRequest {

    /**
     * MIG name; it is also used for the name filter of the synchronization and for the tracked
     * object search after it.
     */
    private final String objectName;
    private final String agentId;

    private MigUpdateRequest(String objectName, String currentUserName, String currentUserTechnicalId, String agentId, String organizationId, boolean batchMode) {
        super(currentUserName, currentUserTechnicalId, organizationId, batchMode);
        this.objectName = objectName;
        this.agentId = agentId;
    }

    /**
     * The only way to build the request, since the constructor is private; no check runs here,
     * callers must call validate.
     */
    public static MigUpdateRequest create(String objectName, String currentUserName, String currentUserTechnicalId,
                                          String agentId, String organizationId, boolean batchMode) {
        return new MigUpdateRequest(objectName, currentUserName, currentUserTechnicalId, agentId, organizationId, batchMode);
    }

    /**
     * Common parameters of the parent request are checked first, then the MIG name and agent id;
     * blank counts as missing.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigUpdateRequest is not valid: ");
        validateCommonParams(validator);
        validator.requireStringIsNotBlank(objectName, "MIG name must be defined");
        validator.requireStringIsNotBlank(agentId, "agentId must be defined");
        // Throws only if at least one check failed, with all messages after the given prefix.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
