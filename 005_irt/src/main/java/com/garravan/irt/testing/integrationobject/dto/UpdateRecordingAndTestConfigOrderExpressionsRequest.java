/*
 * Holds two order-expression strings, one for recording and one for testing, with no validation or
 * defaults.
 */
package com.garravan.irt.testing.integrationobject.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class UpdateRecordingAndTestConfigOrderExpressionsRequest {

    private String recordingOrderExpression;
    private String testOrderExpression;
}
