/*
 * Request to import one transport into its next target system, with two switches for changelist
 * activation and validation suppression, the creator, the organization and the batch SQL session
 * flag; create is a static factory over the all-args constructor.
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
 * Import of one transport into its next target system.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ImportRequest implements Serializable {

    private String transportId;

    private boolean doNotActivateChangelist;

    private boolean suppressValidationWhenPossible;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    public static ImportRequest create(
        String transportId,
        boolean doNotActivateChangelist,
        boolean suppressValidationWhenPossible,
        String creatorUserName,
        String creatorUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        // Arguments go in field declaration order, which the Lombok all-args constructor follows;
        // two adjacent booleans swapped here would compile unnoticed.
        return new ImportRequest(transportId, doNotActivateChangelist, suppressValidationWhenPossible, creatorUserName, creatorUserTechnicalId, organizationId, useBatchSqlSession);
    }
}
