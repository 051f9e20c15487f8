/*
 * Value object naming one artifact another artifact depends on: its type, name and bundle symbolic
 * name.
 */
package com.garravan.irt.common.model.ctt;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A reference from a CPI artifact to another artifact (script collection, message mapping...), as
 * declared in its bundle.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class CpiArtifactReference implements Serializable {

    /**
     * CPI reference type, e.g. "ScriptCollection".
     */
    private String type;
    /**
     * All three fields take part in equals and hashCode, so identical references collapse to one
     * in a set.
     */
    private String name;
    private String bundleSymbolicName;
}
