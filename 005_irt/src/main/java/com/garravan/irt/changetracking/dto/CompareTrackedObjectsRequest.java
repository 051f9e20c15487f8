/*
 * Request naming two tracked objects by id, with flags to keep their given order and to compare
 * internal payloads.
 */
package com.garravan.irt.changetracking.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CompareTrackedObjectsRequest {

    private String firstObjectId;
    private String secondObjectId;
    private boolean keepOrderOfTrackedObjects;
    private boolean compareInternalPayloads;

}
