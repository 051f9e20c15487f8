/*
 * Immutable suggestion linking a named item to its package and agent, created through Lombok's
 * builder.
 */
package com.garravan.irt.ai.domain.iflow;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class NameSuggestion {

    private final String id;

    private final String name;

    private final String packageName;

    private final String agentId;

    private final String agentSystemName;
}
