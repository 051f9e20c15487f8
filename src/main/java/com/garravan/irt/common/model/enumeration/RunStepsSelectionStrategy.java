/*
 * Two exclusive modes; a configuration holds one of them for its run-steps list.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * How the run-steps filter of a CPI test or recording configuration is applied: the listed steps
 * are skipped (EXCLUDE_RUN_STEPS) or only they are kept (INCLUDE_RUN_STEPS).
 */
public enum RunStepsSelectionStrategy {
    EXCLUDE_RUN_STEPS,
    INCLUDE_RUN_STEPS
}
