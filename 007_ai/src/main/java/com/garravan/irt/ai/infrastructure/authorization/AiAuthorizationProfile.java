/*
 * Immutable authorization outcome: the caller's organization, username and the tool names that
 * caller may use.
 */
package com.garravan.irt.ai.infrastructure.authorization;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AiAuthorizationProfile {

    private final String organizationId;

    private final String username;

    private final Set<String> allowedToolNames;
}
