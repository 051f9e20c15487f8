/*
 * Identifies one iFlow for version listing, either by tracked object ID or by name scoped to an
 * agent system. All three fields are optional and capped at 255 characters.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ListIflowVersionsRequestV1 {

    @Size(max = 255)
    @Schema(description = "Tracked object ID of the iFlow")
    private String iflowId;

    @Size(max = 255)
    @Schema(description = "iFlow name to resolve")
    private String iflowName;

    @Size(max = 255)
    @Schema(description = "Agent system name to scope the lookup")
    private String agentSystemName;
}
