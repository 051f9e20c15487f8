/*
 * Carries the two version IDs for a version comparison. Both must be non-blank and at most 255
 * characters, and Bean Validation checks this when the controller binds the body.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CompareIflowVersionsRequestV1 {

    /**
     * A missing, empty or whitespace-only value fails validation with this message before any
     * service runs.
     */
    @NotBlank(message = "sourceVersionId is required")
    @Size(max = 255)
    @Schema(description = "Tracked object ID of the source (older) version to compare", requiredMode = Schema.RequiredMode.REQUIRED)
    private String sourceVersionId;

    @NotBlank(message = "targetVersionId is required")
    @Size(max = 255)
    @Schema(description = "Tracked object ID of the target (newer) version to compare", requiredMode = Schema.RequiredMode.REQUIRED)
    private String targetVersionId;
}
