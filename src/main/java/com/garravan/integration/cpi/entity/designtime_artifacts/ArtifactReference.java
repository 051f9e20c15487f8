/*
 * Names an artifact that another one depends on, by type and name. Equality and hash code cover
 * both fields, so duplicate references compare equal in sets and lists.
 */
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A reference from an artifact to another artifact it needs (e.g. a script collection), by type
 * and name.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ArtifactReference implements Serializable {

    private String type;
    private String name;
}
