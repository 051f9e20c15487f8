/*
 * Serializable holder for organization, agent, object type, name and group id, grouped as one key
 * value with Lombok accessors.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class TrackedObjectUniqueKey implements Serializable {
    private String organizationId;
    private String agentId;
    private TrackedObjectType objectType;
    private String name;
    private String groupId;
}
