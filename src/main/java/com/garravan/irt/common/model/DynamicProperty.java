/*
 * Adds a namespace to the inherited message property fields, so an entry is told apart by
 * namespace and name together.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An entry of the PI dynamic configuration, identified by namespace and name.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class DynamicProperty extends AbstractMessageProperty {
    private String namespace;
}
