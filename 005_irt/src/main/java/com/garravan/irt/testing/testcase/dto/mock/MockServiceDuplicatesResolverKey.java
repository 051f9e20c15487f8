/*
 * Immutable, serializable key of six fields; Lombok @Data generates a constructor for all of them
 * and value-based equals and hashCode, so it can serve as a map key.
 */
package com.garravan.irt.testing.testcase.dto.mock;

import java.io.Serializable;

import lombok.Data;

@Data
public class MockServiceDuplicatesResolverKey implements Serializable {

    private final String correlationId;

    private final String modelStepId;

    private final Integer splitIndex;

    private final Integer multicastIndex;

    private final String garravanSplitIndex;

    private final String garravanMulticastIndex;
}
