/*
 * Carries the preset name and chosen column keys sent by a client. validate() runs every check
 * against one Validator and raises an IllegalArgumentException at the end if any check failed.
 */
package com.garravan.irt.common.dto;

import com.garravan.irt.common.model.enumeration.B2BPresetColumnRegistry;
import com.garravan.irt.common.util.Validator;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BScenarioPresetRequestDto implements Serializable {
    private String b2bScenarioPresetName;
    private List<String> b2bScenarioColumns;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "B2BScenarioPresetRequest is not valid: ");

        validator.requireStringIsNotBlank(b2bScenarioPresetName, "B2BScenario Preset name is required");
        validator.requireCollectionIsNotEmpty(b2bScenarioColumns, "At least one column must be selected");
        // The null guard stops the per-key registry check from running over a missing list. A null
        // list is already reported by the not-empty check above.
        if (b2bScenarioColumns != null) {
            validator.requireAllElementsInCollectionMatchCriteria(b2bScenarioColumns, B2BPresetColumnRegistry::isValidColumnKey, "Invalid column key in preset");
        }

        validator.throwIfAtLeastOneErrorRegistered();
    }
}
