/*
 * Immutable iFlow match built through Lombok's builder; IflowResolutionResult holds a list of
 * these when a search yields multiple matches.
 */
package com.garravan.irt.ai.domain.iflow;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IflowCandidate {

    private final String trackedObjectId;

    private final String name;

    private final String displayedName;

    private final String agentId;

    private final String agentSystemName;

    private final String packageName;
}
