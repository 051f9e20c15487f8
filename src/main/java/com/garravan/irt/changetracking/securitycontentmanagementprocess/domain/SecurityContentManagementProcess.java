/*
 * Progress record of one security content change. The base class supplies the request id, progress
 * log, messages and finishing, and this class adds the current stage and the request being run.
 * The manager reads it from the Hazelcast map, changes it and writes it back at each stage.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.domain;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One create/update/delete of a security content object, kept in a Hazelcast map while it runs.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SecurityContentManagementProcess extends AbstractProgressResult {

    private SecurityContentManagementProcessStage stage;
    private final SecurityContentManagementProcessRequest securityContentManagementProcessRequest;

    public SecurityContentManagementProcess(String requestId, SecurityContentManagementProcessRequest securityContentManagementProcessRequest) {
        // The organization id is taken from the request, so the request must not be null.
        super(requestId, securityContentManagementProcessRequest.getOrganizationId());
        this.securityContentManagementProcessRequest = securityContentManagementProcessRequest;
    }
}
