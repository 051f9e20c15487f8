/*
 * Progress result for an artifact-restoring request. The request id and organization id go to
 * AbstractProgressResult, and this class adds the current Stage, the initial request, one overall
 * error message, and error messages keyed by artifact id and by package name.
 */
package com.garravan.irt.changetracking.artifactrestoring.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RestoreArtifactsResult extends AbstractProgressResult {

    private Stage stage;
    private RestoreArtifactsRequest initialRequest;
    private Map<String, String> artifactIdToErrorMessage;
    private String errorMessage;
    private Map<String, String> packageNameToErrorMessage;

    public RestoreArtifactsResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * Enum ordinal() values follow declaration order, so reordering these constants changes any
     * ordinal-based comparison or stored ordinal.
     */
    public enum Stage {
        PREPARING_DATA_FOR_ARTIFACTS_RESTORING,
        INITIAL_SYNCHRONIZATION,
        RESTORING_ARTIFACTS,
        POST_SYNCHRONIZATION,
        ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY,
        ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS,
        ARTIFACTS_UPLOADING_FAILED
    }

}
