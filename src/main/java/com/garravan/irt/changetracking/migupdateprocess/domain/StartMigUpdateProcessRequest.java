/*
 * Serializable snapshot of a validated MigUpdateRequest together with the generated process id.
 * The process manager registers a new MigUpdateProcess from it, which takes its id, organization,
 * agent and MIG name from here.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

/**
 * What a registered MIG update process starts from; the process id is assigned here.
 */
@Getter
@ToString
public class StartMigUpdateProcessRequest implements Serializable {

    private final String requestId;
    private final String organizationId;
    private final String agentId;
    private final String objectName;
    private final String displayedName;
    private final String currentUserName;
    private final String currentUserTechnicalId;
    private final boolean batchMode;

    /**
     * requestId becomes the process id; every other value is copied from the incoming request, so
     * it must have been validated before.
     */
    public StartMigUpdateProcessRequest(String requestId, MigUpdateRequest migUpdateRequest) {
        this.requestId = requestId;
        this.organizationId = migUpdateRequest.getOrganizationId();
        this.agentId = migUpdateRequest.getAgentId();
        this.objectName = migUpdateRequest.getObjectName();
        // No separate displayed name exists in the request, so the MIG name is used for it.
        this.displayedName = migUpdateRequest.getObjectName();
        this.currentUserName = migUpdateRequest.getCurrentUserName();
        this.currentUserTechnicalId = migUpdateRequest.getCurrentUserTechnicalId();
        // The batch flag of the parent request is kept as batchMode.
        this.batchMode = migUpdateRequest.isUseBatchSqlSession();
    }
}
