/*
 * Serializable value holder whose constructor takes the full id, the inbound message id and the
 * test run id, in that order. It does no parsing itself.
 */
package com.garravan.irt.testing.polling.cpi.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Parts of a regression test correlation id "IRT|inboundMessageId|testRunId".
 */
@Getter
@ToString
@AllArgsConstructor
public class RegressionTestCorrelationId implements Serializable {

    private final String correlationId;
    private final String inboundMessageId;
    private final String testRunId;
}
