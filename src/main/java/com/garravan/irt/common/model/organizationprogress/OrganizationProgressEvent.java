/*
 * Immutable event naming an organization and the onboarding step it reached; the constructor takes
 * them in that order.
 */
package com.garravan.irt.common.model.organizationprogress;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A step of an organization's onboarding progress that has been reached.
 */
@Getter
@RequiredArgsConstructor
@ToString
public class OrganizationProgressEvent {

    private final String organizationId;
    private final OrganizationProgressEventType eventType;
}
