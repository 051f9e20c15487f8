/*
 * Carries the CPI helper's request fields and derives the tracked-object name for the artifact or
 * one of its resources.
 */
package com.garravan.irt.testing.cpihelper.dto;

import com.garravan.irt.common.model.TrackedObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CpiHelperIntegrationRequest {

    private String operation;
    private String packageTechnicalName;
    private String objectType;
    private String artifactTechnicalName;
    private String resourceObjectType;
    private String resourceName;
    private String tenantHost;
    private String systemId;
    private String messageGuid;

    /**
     * Script and XSLT resources get a prefixed path joined with the artifact name, for example
     * resourceName "a.groovy" gives "script/a.groovy"; any other resource type, or none, returns
     * the artifact name itself.
     */
    public String getFullName() {
        if ("Script".equals(resourceObjectType)) {
            return TrackedObject.buildNameForCpiOrApiMgmtResource(
                artifactTechnicalName,
                String.format("script/%s", resourceName)
            );
        }
        if ("XSLT".equals(resourceObjectType)) {
            return TrackedObject.buildNameForCpiOrApiMgmtResource(
                artifactTechnicalName,
                String.format("mapping/%s", resourceName)
            );
        }
        return artifactTechnicalName;
    }
}
