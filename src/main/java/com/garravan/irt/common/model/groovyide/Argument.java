/*
 * A named string argument for a tested script function; the no-argument constructor and setters
 * let it be filled field by field, and it is Serializable.
 */
package com.garravan.irt.common.model.groovyide;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An argument passed to the tested script function.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Argument implements Serializable {

    private String name;
    private String value;
}
