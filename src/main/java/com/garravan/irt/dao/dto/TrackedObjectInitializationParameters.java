/*
 * Immutable holder of two flags built with the Lombok builder; Lombok generates the getters
 * isInitPayload and isInitTags.
 */
package com.garravan.irt.dao.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * What to load together with a tracked object besides its links; everything is off by default.
 */
@Getter
@Builder
public class TrackedObjectInitializationParameters {

    private final boolean initPayload;
    private final boolean initTags;
}
