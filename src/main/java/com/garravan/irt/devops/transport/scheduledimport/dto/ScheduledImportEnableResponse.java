/*
 * Response built from two final lists that start empty and are filled through their getters,
 * because Lombok generates no setters here. Refused transports carry their own validation
 * messages.
 */
package com.garravan.irt.devops.transport.scheduledimport.dto;

import com.garravan.irt.devops.transport.scheduledimport.domain.TransportValidationResultForScheduledImport;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Transports for which scheduled import was enabled, and the ones refused with their reasons.
 */
@Getter
@ToString
public class ScheduledImportEnableResponse {

    private final List<String> enabledTransportIds = new ArrayList<>();

    private final List<TransportValidationResultForScheduledImport> notEligibleTransports = new ArrayList<>();
}
