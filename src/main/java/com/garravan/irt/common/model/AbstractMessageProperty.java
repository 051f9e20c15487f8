/*
 * Base class for simple name and value pairs, with Lombok accessors and both constructors; both
 * fields are plain strings and may be null.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A named message property (header, exchange property, dynamic configuration entry).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractMessageProperty implements Serializable {
    private String name;
    private String value;
}
