/*
 * Tells whether a B2B scenario uses a standard or a custom preset.
 */
package com.garravan.irt.common.model.enumeration;

public enum B2BScenarioPresetType {
    STANDARD_PRESET,
    CUSTOM_PRESET
}
