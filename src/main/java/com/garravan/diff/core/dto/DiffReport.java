/*
 * Serializable bean with Lombok-generated accessors, toString and constructors; the two difference
 * lists are parallel, so block i of the old side belongs with block i of the new side.
 */
package com.garravan.diff.core.dto;

import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of comparing an old and a new version of a document. Each side holds its difference
 * blocks; a block is a run of consecutive changed lines. Blocks of both sides are paired by index.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DiffReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private FileType fileType;
    private String elementName;
    private boolean diffExists;
    /**
     * Only the no-args constructor starts these lists empty; the all-args constructor stores
     * whatever lists it gets, including null.
     */
    private List<List<DiffLine>> oldVersionDifferences = new ArrayList<>();
    private List<List<DiffLine>> newVersionDifferences = new ArrayList<>();
}
