/*
 * Plain mutable bean pairing a selecting expression with its replacement value. Lombok generates
 * getters, setters, toString and both constructors, so an instance can be filled field by field or
 * built in one call.
 */
package com.garravan.irt.common.model.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One anonymization instruction for a message: the value found by the expression is replaced by
 * the new value.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MessageMappingObject {

    /**
     * XPath (XML) or JSON path that selects the values to replace; plain text for other payloads.
     */
    private String expression;
    private String newValue;
}
