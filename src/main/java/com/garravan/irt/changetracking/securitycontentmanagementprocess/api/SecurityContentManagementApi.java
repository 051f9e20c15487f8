/*
 * Implemented by SecurityContentManagementProcessManager. The returned id is the key under which
 * the running process can later be looked up to follow its stage and progress log.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;

/**
 * Starts a security content create/update/delete process and returns its id.
 */
public interface SecurityContentManagementApi {

    String manageSecurityContentObject(SecurityContentManagementProcessRequest securityContentManagementProcessRequest);
}
