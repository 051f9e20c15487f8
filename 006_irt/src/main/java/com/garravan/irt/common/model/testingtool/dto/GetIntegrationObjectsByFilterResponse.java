/*
 * Holds an integration-object filter result as a count plus a list, with Lombok-generated
 * accessors, toString and constructors.
 */
package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GetIntegrationObjectsByFilterResponse {

    /**
     * Set independently of the list, so nothing keeps the two in step.
     */
    private int totalCountOfIntegrationObjects;

    private List<IntegrationObject> integrationObjects;
}
