/*
 * Request body naming the iFlows whose ancestors are looked up. Lombok generates its accessors,
 * and the list starts empty rather than null.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class SuggestAncestorsRequest {

    /** Names of the iFlows to look for. */
    private List<String> trackedObjectNames = new ArrayList<>();
}
