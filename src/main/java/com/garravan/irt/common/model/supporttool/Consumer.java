/*
 * Entity for a consumer that belongs to an organization and is tied to one agent by agentId; the
 * agent object itself is optional and is kept out of toString.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Collects alerts from one agent; rules are defined per consumer.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Consumer extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private String name;
    private String description;
    /**
     * Primitive, so a new consumer reads as inactive until set.
     */
    private boolean active;
    private Date creationDate;
    private String createdBy;

    /**
     * The agent referenced by agentId, when loaded together with the consumer.
     */
    @ToString.Exclude
    private Agent agent;
}
