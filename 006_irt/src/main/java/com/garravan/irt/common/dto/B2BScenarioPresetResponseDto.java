/*
 * Sends a stored preset back to the client with its id, type, column keys as a list, and its
 * organization-default and editable flags.
 */
package com.garravan.irt.common.dto;

import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BScenarioPresetResponseDto {
    private String id;
    private String b2bScenarioPresetName;
    private B2BScenarioPresetType b2bScenarioPresetType;
    private List<String> b2bScenarioColumns;
    private boolean organizationDefaultEnabled;
    private boolean editable;
}
