/*
 * Mutable, serializable bean with Lombok-generated accessors, toString and both constructors; the
 * no-args constructor leaves the int fields at 0 and the references null until they are set.
 */
package com.garravan.diff.core.dto;

import com.garravan.diff.core.enumeration.DiffType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One line of a difference block: its 0-based number in its document, the kind of change, the
 * line text, its nesting level and the name of the element it belongs to.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DiffLine implements Serializable {

    private static final long serialVersionUID = 1L;

    private int number;
    private DiffType diffType;
    private String sourceLine;
    private int indent;
    private String elementName;
}
