/*
 * Kinds of alert across the PRO, CPI and API management platforms; renaming or removing a constant
 * breaks the by-name mapping to the export type.
 */
package com.garravan.irt.common.model.supporttool;

/**
 * Constant names match {@link com.garravan.irt.common.model.supporttool.dto.export.AlertDto.Type}, which maps by name.
 */
public enum AlertType {
    PRO_MESSAGE_ALERT,
    PRO_SCENARIO_ALERT,
    CPI_MESSAGE_ALERT,
    CPI_METRIC_ALERT,
    CPI_SCENARIO_ALERT,
    API_MGMT_ALERT
}
