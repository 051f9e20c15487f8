/*
 * Request with the old and new payload ids and the element names to compare; the Set collapses
 * duplicate names.
 */
package com.garravan.irt.changetracking.dto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CompareSimplifiedIFlowsPartsRequest {

    private String oldPayloadId;
    private String newPayloadId;
    private Set<String> elementNames;

}
