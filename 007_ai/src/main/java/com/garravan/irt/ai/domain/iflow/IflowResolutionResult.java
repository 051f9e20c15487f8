package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IflowResolutionResult {

    /**
     * Resolution status of the iFlow search.
     */
    public enum Status {
        RESOLVED,
        MULTIPLE_MATCHES,
        NOT_FOUND
    }

    private final Status status;

    /**
     * Non-null when {@code status == RESOLVED}; contains the resolved trackedObjectId.
     */
    private final String resolvedId;

    /**
     * Non-null when {@code status == MULTIPLE_MATCHES}; contains the list of candidates
     * for the user to choose from (includes name, agentSystemName, agentId).
     */
    private final List<IflowCandidate> candidates;

    /**
     * Use these factories so each status is paired with its payload field; the raw builder allows
     * mismatches.
     */
    public static IflowResolutionResult resolved(String trackedObjectId) {
        return IflowResolutionResult.builder()
            .status(Status.RESOLVED)
            .resolvedId(trackedObjectId)
            .build();
    }

    /**
     * The candidates list is stored as passed, not copied.
     */
    public static IflowResolutionResult multipleMatches(List<IflowCandidate> candidates) {
        return IflowResolutionResult.builder()
            .status(Status.MULTIPLE_MATCHES)
            .candidates(candidates)
            .build();
    }

    /**
     * Both resolvedId and candidates stay null here, so branch on status, not on field presence.
     */
    public static IflowResolutionResult notFound() {
        return IflowResolutionResult.builder()
            .status(Status.NOT_FOUND)
            .build();
    }
}
