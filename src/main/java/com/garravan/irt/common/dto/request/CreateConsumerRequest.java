/*
 * Request body for a new consumer bound to an agent system id; active is a primitive and defaults
 * to false.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateConsumerRequest {

    private String consumerName;
    private String description;
    private String agentSystemId;
    private boolean active;
}
