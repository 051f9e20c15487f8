/*
 * Carries the input needed to create an Event Mesh integration object. validate requires a name
 * and agent id that are not blank and both subscription lists to be present. The lists start
 * empty, so they are null only when a setter sets them so, and empty lists pass.
 * shouldUseMplCorrelationId is not checked.
 */
package com.garravan.irt.testing.eventmesh.infrastructure.dto;

import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to create an Event Mesh integration object: its name, agent and the topic subscriptions
 * it reads (input) and writes (output).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateEventMeshIntegrationObjectRequest {

    private String name;
    private String agentId;
    private List<SubscriptionMetadata> subscriptionsMetadataForInput = new ArrayList<>();
    private List<SubscriptionMetadata> subscriptionsMetadataForOutput = new ArrayList<>();
    private boolean shouldUseMplCorrelationId;

    public void validate() {
        Validator.argValidator()
            .requireStringIsNotBlank(name, "name can't be blank")
            .requireStringIsNotBlank(agentId, "agentId can't be blank")
            .requireObjectIsNotNull(subscriptionsMetadataForInput, "subscriptionsMetadataForInput can't be null")
            .requireObjectIsNotNull(subscriptionsMetadataForOutput, "subscriptionsMetadataForOutput can't be null");
    }
}
