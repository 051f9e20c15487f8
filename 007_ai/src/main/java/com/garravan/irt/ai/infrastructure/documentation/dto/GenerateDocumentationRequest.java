package com.garravan.irt.ai.infrastructure.documentation.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Request to generate iflow documentation for a specific iFlow agent.
 */
public record GenerateDocumentationRequest(
        @NotBlank(message = "trackedObjectId must not be blank") String trackedObjectId,
        @NotBlank(message = "agentId must not be blank") String agentId,
        boolean forceRegeneration,
        boolean shouldValidate,
        boolean shouldEmbed
) {
}
