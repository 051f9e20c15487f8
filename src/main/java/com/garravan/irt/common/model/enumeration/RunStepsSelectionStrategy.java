package com.garravan.irt.common.model.enumeration;

public enum RunStepsSelectionStrategy {
    EXCLUDE_RUN_STEPS
}
