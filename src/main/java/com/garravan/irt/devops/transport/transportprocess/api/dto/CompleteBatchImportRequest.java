/*
 * Names one import batch whose transports are completed, with the requesting user, the
 * organization and the session flag.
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
 * Completion of every transport of one import batch.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CompleteBatchImportRequest implements Serializable {

    /**
     * A batch id that matches no transport fails the whole request before any completion starts.
     */
    private String batchId;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    public static CompleteBatchImportRequest create(
        String batchId,
        String creatorUserName,
        String creatorUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new CompleteBatchImportRequest(batchId, creatorUserName, creatorUserTechnicalId, organizationId, useBatchSqlSession);
    }
}
