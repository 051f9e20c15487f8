/*
 * Carries a new message payload with its id, two boolean flags and lists of dynamic and trace
 * message properties for updating a message.
 */
package com.garravan.irt.testing.testcase.message.dto;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.RunStepProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateMessageRequest {

    /**
     * Excluded so the generated toString never prints the payload text.
     */
    @ToString.Exclude
    private String newMessagePayload;
    private String payloadId;
    private boolean forceUpdate;
    private boolean stringifiedPayloadChanged;
    private List<DynamicProperty> dynamicProperties;
    private List<RunStepProperty> traceMessageProperties;
}
