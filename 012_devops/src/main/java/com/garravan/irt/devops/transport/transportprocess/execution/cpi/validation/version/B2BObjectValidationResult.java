/*
 * Carries the outcome of one B2B object check: whether it was skipped, whether it passed, and, on
 * a suppressed pass, the transports that already imported a newer object version.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class B2BObjectValidationResult {

    private final boolean validationSkipped;
    private final boolean valid;
    private List<TransportsThatHaveNewerObjectVersionImportedResult> transportsInfoThatHaveNewerObjectVersionImported;

    /**
     * Leaves the transport list null; only the three-argument constructor fills it.
     */
    public B2BObjectValidationResult(boolean validationSkipped, boolean valid) {
        this.validationSkipped = validationSkipped;
        this.valid = valid;
    }

    /**
     * True only when the check ran and failed; a skipped result is never reported as failed.
     */
    public boolean notSkippedAndNotValid() {
        return !validationSkipped && !valid;
    }
}
