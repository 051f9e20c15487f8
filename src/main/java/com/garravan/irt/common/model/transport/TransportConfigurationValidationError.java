package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A problem found in the transport configuration of an object on a landscape.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportConfigurationValidationError {

    @ToString.Exclude
    private Landscape landscape;

    @ToString.Exclude
    private TrackedObject trackedObject;

    private String errorMessage;
}
