/*
 * Narrows a comparison settings search within one organization to a single settings data id, which
 * is null until set.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ComparisonSettingsSearchCriteria extends AbstractEntitySearchCriteria {

    private String comparisonSettingsDataId;

    public ComparisonSettingsSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
