/*
 * Immutable graph node built through Lombok's builder; any field left unset stays null.
 */
package com.garravan.irt.ai.domain.iflow;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DependencyNode {

    private final String id;

    private final String name;

    private final String type;

    private final String agentId;
}
