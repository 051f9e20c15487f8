/*
 * Mutable holder with Lombok accessors that ties a landscape and a tracked object to their
 * configuration data, a transport-denied flag and a list of validation messages.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportConfigurationData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The transport configuration in force for an object on a landscape: the stored one, or an
 * empty one when none was saved yet.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CurrentTransportConfiguration {

    private String transportConfigurationId;

    private Landscape landscape;

    private TrackedObject trackedObject;

    private boolean transportDenied;

    private TransportConfigurationData transportConfigurationData;

    /**
     * Starts as an empty mutable list, so callers can append errors without checking for null.
     */
    private List<String> validationErrors = new ArrayList<>();
}
