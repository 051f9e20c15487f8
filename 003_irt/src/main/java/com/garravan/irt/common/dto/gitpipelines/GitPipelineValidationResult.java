/*
 * Holds the outcome of a pipeline validation as one of four statuses, with optional content text
 * alongside.
 */
package com.garravan.irt.common.dto.gitpipelines;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class GitPipelineValidationResult {

    public enum Status {
        VALIDATION_DISABLED,
        FILE_NOT_FOUND,
        SUCCESS,
        ERROR
    }

    private Status status;
    private String pipelineValidationContent;

    /**
     * Status-only constructor leaves pipelineValidationContent null, so the content getter returns
     * null for such results.
     */
    public GitPipelineValidationResult(Status status) {
        this.status = status;
    }

    public GitPipelineValidationResult(Status status, String pipelineValidationContent) {
        this.status = status;
        this.pipelineValidationContent = pipelineValidationContent;
    }
}
