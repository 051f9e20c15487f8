/*
 * Immutable result of listing iflow versions: the resolution status and candidates sit beside the
 * identifying ids and the version entries, all set once through the Lombok builder.
 */
package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IflowVersionListResult {

    private final IflowResolutionResult.Status resolutionStatus;

    private final List<IflowCandidate> candidates;

    private final String iflowName;

    private final String trackedObjectId;

    private final String groupId;

    private final String agentId;

    private final List<IflowVersionEntry> versions;
}
