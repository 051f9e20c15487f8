/*
 * A light view of a tracked object: its id, name and type, plus the organization, agent, group and
 * payload ids it points to.
 */
package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tracked object reduced to its identity and the ids it refers to, for cheap existence checks.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TrackedObjectProjectionWithAllForeignKeys {

    private String id;
    private String organizationId;
    private String agentId;
    private String groupId;
    private String payloadId;
    private String name;
    private TrackedObjectType objectType;
}
