/*
 * Pairs a queue name with a topic pattern. The generated equals and hashCode compare both fields,
 * so two instances with the same queue and pattern are equal and a Set keeps only one of them.
 */
package com.garravan.integration.cpi.entity.event_mesh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A topic subscription of an Event Mesh queue.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionMetadata implements Serializable {

    private String queueName;
    private String topicPattern;
}
