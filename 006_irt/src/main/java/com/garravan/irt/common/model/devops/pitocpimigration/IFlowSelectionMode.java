/*
 * Chooses whether an iFlow is left out, reused, or copied.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

public enum IFlowSelectionMode {
    NONE, REUSE, COPY
}
