/*
 * Outcome of one runtime version check: skipped or not, whether a runtime version was found, and
 * whether it passed.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

record RuntimeVersionValidationResult(
        boolean validationSkipped,
        boolean runtimeVersionFound,
        boolean valid
) {

    /**
     * Ignores runtimeVersionFound; only the skipped and valid flags decide.
     */
    boolean notSkippedAndNotValid() {
        return !validationSkipped && !valid;
    }

}
