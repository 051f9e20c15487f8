/*
 * Enumerates the reasons an object can be skipped during a transport, each with a user-facing
 * description and a flag telling whether the check behind it may be suppressed.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Why an object was skipped. Causes that can be suppressed are offered to the user as validations
 * to suppress on the next import attempt.
 */
@Getter
@AllArgsConstructor
public enum CauseOfSkipped {

    /**
     * The second constructor argument is canBeSuppressed.
     */
    ACTIVE_TRANSPORT_WITH_OLDER_DESIGN_STATE_EXISTS("Active transport with older design state exists", true),
    /**
     * Not suppressible: a newer design state is already on the target, so importing would go
     * backwards.
     */
    TRANSPORT_WITH_NEWER_DESIGN_STATE_IMPORTED_EXISTS("Transport with newer design state imported exists", false),
    NOT_ACTUAL_SOURCE_RUNTIME_STATE("Source runtime state is not actual", true),
    TARGET_VERSION_IS_NEWER("Target version is newer", true),
    ACTIVE_B2B_TRANSPORT_WITH_OLDER_STATE_EXISTS("Active B2B transport with older state exists", true),
    /**
     * Like its design-state counterpart, a newer imported B2B state cannot be suppressed, whereas
     * the auxiliary-object case below can.
     */
    B2B_TRANSPORT_WITH_NEWER_STATE_IMPORTED_EXISTS("B2B transport with newer state imported exists", false),
    B2B_TRANSPORT_WITH_NEWER_B2B_AUXILIARY_OBJECT_STATE_IMPORTED_EXISTS("B2B transport with newer B2B auxiliary object state imported exists", true),
    B2B_TARGET_VERSION_WAS_UPDATE_BY_ANOTHER_USER("B2B target version was updated by another user", true);

    private final String description;
    /**
     * Only causes with this flag set are offered to the user for suppression.
     */
    private final boolean canBeSuppressed;
}
