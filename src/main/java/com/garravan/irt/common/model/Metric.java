/*
 * A single measured value of a metric spec for an agent at a collection time, optionally tied to
 * one node.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class Metric extends AbstractEntity {
    private String organizationId;
    private String agentId;
    private String metricSpecId;
    private Date collectedAt;
    private double metricValue;
    /**
     * Node (runtime worker) the value was measured on, for per-node metrics; null otherwise.
     */
    private String nodeName;

    @JsonIgnore
    public Metric getSelf() {
        return this;
    }
}
