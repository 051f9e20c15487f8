/*
 * Mutable result of checking one transport for scheduled import. The transport id is fixed, the
 * eligibility flag starts as false, and error messages are appended to a final list through its
 * getter.
 */
package com.garravan.irt.devops.transport.scheduledimport.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransportValidationResultForScheduledImport implements Serializable {

    private final String transportId;

    private boolean eligible;

    private final List<String> validationErrorMessages = new ArrayList<>();

    public TransportValidationResultForScheduledImport(String transportId) {
        this.transportId = transportId;
    }
}
