/*
 * Immutable outcome of comparing two iFlow versions: source and target version ids, plus the parts
 * that changed.
 */
package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IflowDiffResult {

    private final String sourceVersionId;

    private final String targetVersionId;

    private final String iflowName;

    private final List<DiffPart> changedParts;
}
