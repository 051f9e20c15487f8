/*
 * Serializable value holder for one artifact to restore: its name, the package's technical and
 * displayed names, and its TrackedObjectType, with a Lombok-generated builder, accessors and
 * toString.
 */
package com.garravan.irt.changetracking.artifactrestoring.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
public class ArtifactForRestoringDto implements Serializable {

    private String artifactName;
    private String packageTechnicalName;
    private String packageDisplayedName;
    private TrackedObjectType objectType;
}
