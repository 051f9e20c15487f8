/*
 * Request body naming the agent and the queue to browse; both are plain strings bound through
 * setters.
 */
package com.garravan.irt.rest.publicapi.v1.dto.eventMesh;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Peeks the messages of an Event Mesh queue of the given agent without consuming them.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class EventMeshBrowseRequestV1 {

    private String agentId;
    private String queue;

}
