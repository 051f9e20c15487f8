/*
 * Mutable bean describing one design-time artifact, with the name and id of its package and its
 * CpiArtifactType; all fields are filled through setters and may stay null.
 */
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A design-time artifact of a package (IFlow, message mapping, value mapping, script collection).
 * externalId and technicalName are the artifact Id.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiArtifact implements Serializable {

    private String externalId;
    private String technicalName;
    private String displayedName;
    private String description;
    private String version;
    private String packageName;
    private String packageExternalId;
    private CpiArtifactType type;
    private Date modificationDate;
}
