/*
 * Carries the agent, deployment type, description, name and metadata ID for a system-type creation
 * request.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateSystemTypeRequest {

    private String agentId;
    private String deploymentType;
    private String description;
    private String name;
    private String metadataId;

}
