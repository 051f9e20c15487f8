/*
 * Request to finish transports whose import was started but never completed; it carries the
 * transport ids, the creator, the organization and the batch SQL session flag.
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
 * Completion of transports whose import was started without finishing (e.g. PI change lists left open).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CompleteTransportRequest implements Serializable {

    /**
     * A list, so one request can complete several transports, while import and rollback requests
     * name exactly one.
     */
    private List<String> transportIds;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    public static CompleteTransportRequest create(
        List<String> transportIds,
        String creatorUserName,
        String creatorUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        // Arguments go in field declaration order, which the Lombok all-args constructor follows,
        // so reordering the fields changes what this call assigns.
        return new CompleteTransportRequest(transportIds, creatorUserName, creatorUserTechnicalId, organizationId, useBatchSqlSession);
    }
}
