/*
 * Input for TicketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects: the ticket, the
 * organization, the object ids and the flags that steer linking.
 */
package com.garravan.irt.devops.ticket.dto.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Tracked objects to link to a ticket, with the checks to run before linking.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AttachTrackedObjectsRequest implements Serializable {

    private String organizationId;
    private String ticketId;
    /**
     * Builder.Default keeps the empty list as the default when the object is built with the
     * builder; without it, the builder would leave the field null.
     */
    @Builder.Default
    private List<String> trackedObjectIds = new ArrayList<>();
    private boolean objectsToAttachAreFromTargetTransportItems;
    private boolean validateTicketStatus;
    private boolean validateObjectLicense;
    private boolean useLatestVersions;
    private boolean addAllRelatedTpmTrackedObjectsIfRequired;
}
