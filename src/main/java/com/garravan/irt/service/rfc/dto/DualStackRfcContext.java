/*
 * Immutable, serializable value tying an agent id and system id to the name of an RFC destination;
 * Lombok generates the all-argument constructor, getters and toString.
 */
package com.garravan.irt.service.rfc.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The RFC (JCo) destination of the ABAP stack of a dual-stack PI system: the destination is named
 * after the agent's system id.
 */
@Getter
@ToString
@AllArgsConstructor
public class DualStackRfcContext implements Serializable {
    private final String agentId;
    private final String agentSystemId;
    private final String destinationName;
}
