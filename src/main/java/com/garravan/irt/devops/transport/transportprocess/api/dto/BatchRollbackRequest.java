/*
 * Names one import batch to roll back, together with the requesting user, the organization and the
 * session flag.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Rollback of every transport of one import batch.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BatchRollbackRequest implements Serializable {

    /**
     * Searched within organizationId; if no transport carries this id, the whole request fails
     * before any rollback starts.
     */
    private String batchId;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    public static BatchRollbackRequest create(
        String batchId,
        String creatorUserName,
        String creatorUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new BatchRollbackRequest(batchId, creatorUserName, creatorUserTechnicalId, organizationId, useBatchSqlSession);
    }
}
