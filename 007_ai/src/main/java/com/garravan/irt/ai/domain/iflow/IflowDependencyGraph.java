/*
 * Immutable view of one iFlow's dependencies: its own id, name and agent, plus three
 * DependencyNode lists for parents, children and chains.
 */
package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IflowDependencyGraph {

    private final String iflowId;

    private final String iflowName;

    private final String agentId;

    private final String agentSystemName;

    private final List<DependencyNode> parents;

    private final List<DependencyNode> children;

    private final List<DependencyNode> chains;
}
