/*
 * Immutable value naming a routing branch and its receiver; equals and hashCode cover both fields,
 * so equal branches compare equal.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Identifies the routing branch (receiver, operation mapping, receiver interface) that a component
 * belongs to.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class RoutingInfo implements Serializable {

    private final String routingBranchId;
    private final String receiverName;
}
