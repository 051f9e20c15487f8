/*
 * Holds the ids of two binary landscapes to be linked, the first as predecessor of the second. The
 * manager builds one per consecutive pair.
 */
package com.garravan.irt.devops.landscape.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A predecessor/successor link to create between two binary landscapes.
 */
@Getter
@AllArgsConstructor
@ToString
public class AddBinaryLandscapeLinkRequest {

    private final String predecessorLandscapeId;
    private final String successorLandscapeId;
}
