/*
 * Optional filters for listing agents, by ID and by system name. A null list passes @Size, while a
 * list of more than 50 entries fails validation before the controller runs.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ListAgentsRequestV1 {

    @Size(max = 50, message = "agentIds list must not exceed 50 entries")
    @Schema(description = "Filter by specific agent IDs")
    private List<String> agentIds;

    @Size(max = 50, message = "agentSystemNames list must not exceed 50 entries")
    @Schema(description = "Filter by agent system names")
    private List<String> agentSystemNames;
}
