/*
 * Holds the lookup criteria for dependency graphs. iFlows can be given by tracked object ID, by
 * name, or both, with an optional agent scope used when resolving names.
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
public class GetIflowDependenciesRequestV1 {

    @Size(max = 50, message = "iflowIds list must not exceed 50 entries")
    @Schema(description = "Tracked object IDs of the iFlows")
    private List<String> iflowIds;

    @Size(max = 50, message = "iflowNames list must not exceed 50 entries")
    @Schema(description = "iFlow names to resolve to tracked object IDs")
    private List<String> iflowNames;

    @Size(max = 255)
    @Schema(description = "Agent system name to scope name resolution. Mutually exclusive with agentId")
    private String agentSystemName;

    /**
     * Both agent fields reach the dependency service as given.
     */
    @Size(max = 255)
    @Schema(description = "Agent ID to scope name resolution. Mutually exclusive with agentSystemName")
    private String agentId;
}
