package com.garravan.irt.ai.domain.iflow;

import java.util.List;

/**
 * Wraps iFlow search results together with optional closest-name candidates.
 *
 * @param results    actual iFlow matches
 * @param candidates closest name suggestions
 */
public record IflowSearchResponse(
    List<IflowSearchResult> results,
    List<NameSuggestion> candidates
) {

    /**
     * One shared instance suffices because List.of() lists cannot be modified by callers.
     */
    private static final IflowSearchResponse EMPTY =
        new IflowSearchResponse(List.of(), List.of());

    public static IflowSearchResponse empty() {
        return EMPTY;
    }
}
