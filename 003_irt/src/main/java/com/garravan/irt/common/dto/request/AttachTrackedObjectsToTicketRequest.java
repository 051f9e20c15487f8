/*
 * Request naming a ticket and the tracked object ids to attach, with optional previous ticket,
 * transport and target landscape ids.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AttachTrackedObjectsToTicketRequest {

    private String ticketId;
    private List<String> trackedObjectIds;
    private String previousTicketId;
    private String transportId;
    private String targetLandscapeId;
}
