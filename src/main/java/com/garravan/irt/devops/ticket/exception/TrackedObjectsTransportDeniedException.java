/*
 * Unchecked exception that holds a message plus a list of DeniedTrackedObjectShortInfo, which a
 * Lombok getter exposes.
 */
package com.garravan.irt.devops.ticket.exception;

import com.garravan.irt.devops.ticket.dto.response.DeniedTrackedObjectShortInfo;

import java.util.List;

import lombok.Getter;

/**
 * Thrown when objects to link to a ticket may not be transported; the denied objects travel with
 * it to the client.
 */
@Getter
public class TrackedObjectsTransportDeniedException extends RuntimeException {

    private final List<DeniedTrackedObjectShortInfo> additionalData;

    public TrackedObjectsTransportDeniedException(String message, List<DeniedTrackedObjectShortInfo> additionalData) {
        super(message);
        // The list is stored as given, so later changes the caller makes to it show through.
        this.additionalData = additionalData;
    }
}
