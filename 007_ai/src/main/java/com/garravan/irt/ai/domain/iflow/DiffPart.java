/*
 * One changed part of a diff, immutable and built through Lombok's builder.
 */
package com.garravan.irt.ai.domain.iflow;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DiffPart {

    private final String partName;

    private final String changeType;

    private final String details;
}
