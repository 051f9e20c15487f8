/*
 * Describes one runtime by id, display name, type and state, all kept as plain strings; unknown
 * JSON fields are ignored, so only these four are read.
 */
package com.garravan.integration.cpi.entity.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A runtime of the tenant: the cloud runtime or an edge integration cell ("neuronedge").
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuntimeLocation implements Serializable {

    private String id;
    private String displayName;
    private String typeId;
    private String state;
}
