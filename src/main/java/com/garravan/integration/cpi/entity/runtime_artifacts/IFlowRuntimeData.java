/*
 * Pairs a deployed flow's symbolic name with its version. The generated equals and hashCode use
 * both, so the same flow in two versions counts as two distinct set entries or map keys.
 */
package com.garravan.integration.cpi.entity.runtime_artifacts;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What identifies a deployed IFlow on the runtime: its symbolic name (the IFlow Id) and version.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@AllArgsConstructor
@EqualsAndHashCode
public class IFlowRuntimeData implements Serializable {

    private String symbolicName;
    private String version;
}
