/*
 * Request for reading the custom mappings of the listed tracked objects within one migration
 * composite landscape. It is a plain Lombok holder with no validation.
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
public class GetCustomMappingDataListRequest {

    private String migrationCompositeLandscapeId;
    /** PI tracked objects whose custom mappings are read. */
    private List<String> trackedObjectIds = new ArrayList<>();
}
