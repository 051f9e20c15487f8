/*
 * Holds one queue's name, access type and message counters as read from a management API; unknown
 * JSON properties are skipped, so extra response fields don't break parsing.
 */
package com.garravan.integration.cpi.entity.event_mesh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A queue of the Event Mesh management API.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueueMetadata implements Serializable {

    private String name;
    private String accessType;
    /**
     * Boxed Long, so an absent count stays null rather than reading as zero.
     */
    private Long messageCount;
    private Long unacknowledgedMessageCount;
}
