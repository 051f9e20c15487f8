/*
 * Collects the iFlow search filters, which the controller copies field by field into an
 * IflowSearchQuery. Every field is optional. Lists are capped at 50 entries, and strings at 255
 * characters except the 500-character semantic query.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SearchIflowsRequestV1 {

    @Size(max = 255)
    @Schema(description = "Agent system name to scope the search")
    private String agentSystemName;

    /**
     * The exclusivity with agentSystemName is only described here; the controller forwards both
     * values as received.
     */
    @Size(max = 255)
    @Schema(description = "Agent ID to scope the search. Mutually exclusive with agentSystemName")
    private String agentId;

    @Size(max = 50, message = "trackedObjectIds list must not exceed 50 entries")
    @Schema(description = "Explicit tracked object IDs")
    private List<String> trackedObjectIds;

    @Size(max = 50, message = "names list must not exceed 50 entries")
    @Schema(description = "Exact or partial iFlow names")
    private List<String> names;

    @Size(max = 50, message = "packageNames list must not exceed 50 entries")
    @Schema(description = "Package names of iFlows")
    private List<String> packageNames;

    @Schema(description = "Return iFlows changed after this value")
    private Date fromLastChangeDate;

    @Size(max = 500)
    @Schema(description = "Natural-language semantic search by purpose, behavior, or functionality")
    private String semanticQuery;

    /**
     * This is a Boolean rather than a boolean, so an absent value stays null. The controller maps
     * null to false.
     */
    @Schema(description = "Set true to include iFlow descriptions in results")
    private Boolean includeDescription;
}
