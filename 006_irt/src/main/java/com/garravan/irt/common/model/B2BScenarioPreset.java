/*
 * Entity form of a scenario preset, tied to an organization id, that keeps its selected columns as
 * one payload string instead of a list.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BScenarioPreset extends AbstractEntity {
    private String organizationId;
    private String presetName;
    private B2BScenarioPresetType presetType;
    private boolean organizationDefaultEnabled;
    private String columnsPayload;
}
