/*
 * Request that replaces custom mappings. Callers check it with validate(), which collects every
 * problem in one validator and throws once at the end.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Replaces the custom mappings of the listed PI objects; an entry with no iFlow names removes the
 * custom mapping of its object.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateCustomMappingsRequest {

    private String migrationCompositeLandscapeId;
    private List<CustomMappingData> customMappings = new ArrayList<>();

    /**
     * Checks the landscape id, that the list has entries and that every entry has a tracked object
     * id. All failures are registered before the single throw, so one call reports every missing
     * value.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = Validator.requestValidator(true);
        validator.requireStringIsNotBlank(migrationCompositeLandscapeId, "migrationCompositeLandscapeId must be defined");
        validator.requireCollectionIsNotEmpty(customMappings, "customMappings must not be empty");
        // Guard so that a null list skips the loop instead of throwing a NullPointerException
        // before the collected errors are thrown.
        if (customMappings != null) {
            for (CustomMappingData customMappingData : customMappings) {
                validator.requireStringIsNotBlank(customMappingData.getTrackedObjectId(), "trackedObjectId must be defined for every custom mapping");
            }
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
