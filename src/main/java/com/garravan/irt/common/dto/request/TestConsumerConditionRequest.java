/*
 * Condition text to test, together with the runtime location and agent it is tested against.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestConsumerConditionRequest {

    private String condition;
    private String runtimeLocationId;
    private String agentId;
}
