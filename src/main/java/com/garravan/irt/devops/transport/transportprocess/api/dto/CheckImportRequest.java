/*
 * Lists transports to check on one synchronized target agent, with the requesting user, the
 * organization and the flags passed to each start.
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
 * Check whether PI file or CTS transports were imported on the target system outside the tool.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CheckImportRequest implements Serializable {

    private List<String> transportIds;

    /**
     * Compared with the agent id of each target landscape item of a transport; the first item that
     * matches becomes the checked target.
     */
    private String synchronizedTargetAgentId;

    /**
     * The only request whose value reaches the permissions check; all other starts pass false.
     */
    private boolean skipPermissionsCheck;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private String organizationId;

    private boolean useBatchSqlSession;

    public static CheckImportRequest create(
        List<String> transportIds,
        String synchronizedTargetAgentId,
        boolean skipPermissionsCheck,
        String creatorUserName,
        String creatorUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new CheckImportRequest(transportIds, synchronizedTargetAgentId, skipPermissionsCheck, creatorUserName, creatorUserTechnicalId, organizationId, useBatchSqlSession);
    }
}
