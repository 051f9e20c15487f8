/*
 * Carries the ids of transports to import together, the requesting user, the organization and two
 * flags. importTransportsInBatch rejects the request when the id list is null or empty.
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
 * Import of several transports as one batch.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BatchImportRequest implements Serializable {

    private List<String> transportIds;

    /**
     * Honoured only for PI Integration Directory WS transports; every other transport gets a plain
     * batch import.
     */
    private boolean doNotActivateChangelist;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    public static BatchImportRequest create(
        List<String> transportIds,
        boolean doNotActivateChangelist,
        String creatorUserName,
        String creatorUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new BatchImportRequest(transportIds, doNotActivateChangelist, creatorUserName, creatorUserTechnicalId, organizationId, useBatchSqlSession);
    }
}
