/*
 * Requests a documentation sync for one agent. agentId must be non-blank, while syncMode has no
 * constraint and may be null.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncMode;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record IflowDocumentationSyncRequest(
    @NotBlank(message = "agentId is required")
    @Size(max = 255)
    String agentId,
    IflowDocumentationSyncMode syncMode
) {
}
