/*
 * Editable consumer fields; unlike CreateConsumerRequest it has no agent system id, so that id is
 * not part of an update.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The consumer is identified by the id in the body.
 */
@Getter
@Setter
@ToString
public class UpdateConsumerRequest {

    private String id;
    private String consumerName;
    private String description;
    private boolean active;
}
