/*
 * Pairs a system id with its description to name one system of a landscape.
 */
package com.garravan.irt.common.model.devops;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A system (agent) of a landscape and its description, e.g. ("CPI_DEV", "sampledev").
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Environment implements Serializable {

    private String systemId;
    private String systemDescription;
}
