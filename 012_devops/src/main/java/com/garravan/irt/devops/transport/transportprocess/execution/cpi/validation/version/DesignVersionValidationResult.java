/*
 * Outcome of one design version check: skipped or not, and passed or not.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

record DesignVersionValidationResult(boolean validationSkipped, boolean valid) {

    boolean notSkippedAndNotValid() {
        return !validationSkipped && !valid;
    }

}
