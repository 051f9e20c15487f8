/*
 * Outcome of a target version check: whether it was skipped, and whether it passed.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

record TargetVersionValidationResult(
    boolean validationSkipped,
    boolean valid
) {

    boolean notSkippedAndNotValid() {
        return !validationSkipped && !valid;
    }
}
