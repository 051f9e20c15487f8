/*
 * Request to roll back one transport, carrying the transport id, the creator, the organization and
 * the batch SQL session flag; create is a static factory over the all-args constructor.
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
 * Rollback of one transport on the last system it was imported to.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RollbackRequest implements Serializable {

    private String transportId;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    public static RollbackRequest create(
        String transportId,
        String creatorUserName,
        String creatorUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        // Arguments go in field declaration order, as the Lombok all-args constructor expects.
        return new RollbackRequest(transportId, creatorUserName, creatorUserTechnicalId, organizationId, useBatchSqlSession);
    }
}
