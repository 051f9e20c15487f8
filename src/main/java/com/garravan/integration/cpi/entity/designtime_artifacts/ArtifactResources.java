/*
 * Mutable holder for the resource names found in an artifact and the references to artifacts it
 * needs, filled through its lists or setters.
 */
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The resources (scripts, mappings, schemas, archives) found in an artifact and the artifacts it
 * references.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ArtifactResources implements Serializable {

    /**
     * Both lists start empty rather than null, so callers can add to them right after the no-args
     * constructor.
     */
    private List<String> resourceNames = new ArrayList<>();
    private List<ArtifactReference> artifactReferences = new ArrayList<>();
}
