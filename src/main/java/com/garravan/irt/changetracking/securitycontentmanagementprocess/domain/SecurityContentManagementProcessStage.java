/*
 * Stages in pipeline order: SUBMISSION or DELETION first, then POST_SYNCHRONIZATION, ending in
 * COMPLETED or FAILED.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.domain;

public enum SecurityContentManagementProcessStage {
    SUBMISSION,
    DELETION,
    POST_SYNCHRONIZATION,
    COMPLETED,
    FAILED
}
