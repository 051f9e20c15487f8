/*
 * Holds the manual mapping of one PI tracked object to the iFlow names it is migrated to. The name
 * list starts empty rather than null, and the class has no logic beyond Lombok accessors.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The iFlows that a PI object is mapped to by hand, overriding the name match of the overview.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CustomMappingData {

    private String trackedObjectId;
    private String trackedObjectName;
    private List<String> iflowNames = new ArrayList<>();
}
