/*
 * Carries the outcome of one transport validation: the transport's id, a valid flag that starts as
 * true and is cleared by the first error, and the collected error messages.
 */
package com.garravan.irt.devops.transport.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransportValidationResult implements Serializable {

    private final String transportId;

    private boolean valid = true;

    private final List<String> validationErrors = new ArrayList<>();

    public TransportValidationResult(String transportId) {
        this.transportId = transportId;
    }
}
