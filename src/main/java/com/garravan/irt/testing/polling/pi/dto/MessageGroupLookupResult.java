/*
 * Serializable holder pairing one found PI message group with a flag telling whether its messages
 * were already processed; Lombok generates accessors, toString and both constructors.
 */
package com.garravan.irt.testing.polling.pi.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One PI message group found by the lookup and whether its messages were already processed
 * (recorded) before.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MessageGroupLookupResult implements Serializable {

    private PiMessageGroup messageGroup;
    private boolean alreadyProcessed;
}
