/*
 * Maps each failed parameter to its error text; because the keys are records, parameters with
 * equal key, value and type share one entry.
 */
package com.garravan.integration.cpi.entity.runtime_artifacts;

import java.util.Map;

/**
 * Outcome of uploading IFlow parameters: each parameter that failed, with the error text.
 */
public record CpiExternalConfigurationUploadResult(Map<CpiExternalConfiguration, String> errors) {

    public boolean allUploadedSuccessfully() {
        return errors.isEmpty();
    }
}
