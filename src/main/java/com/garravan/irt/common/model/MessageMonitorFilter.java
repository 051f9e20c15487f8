/*
 * Named, organization-scoped filter entity that refers to an agent and a runtime location by id;
 * it carries no logic of its own.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A saved message monitor filter: the agent (and, for CPI, the runtime location) whose message
 * processing logs it reads.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MessageMonitorFilter extends AbstractEntity {

    private String organizationId;
    private String name;
    private String agentId;
    private String runtimeLocationId;
}
