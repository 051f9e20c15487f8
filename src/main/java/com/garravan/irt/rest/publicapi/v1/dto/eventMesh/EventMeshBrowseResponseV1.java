/*
 * Response of an Event Mesh browse: the peeked messages as received, plus one human-readable text,
 * built in one constructor call or by a JSON mapper.
 */
package com.garravan.irt.rest.publicapi.v1.dto.eventMesh;

import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Messages peeked from a queue and a summary text (count and elapsed time).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class EventMeshBrowseResponseV1 {

    private List<EventMeshMessage> eventMeshMessages;
    private String infoMessage;

}
