/*
 * Request object for finding tracked objects across a landscape. It can be built with the Lombok
 * builder, with setters, or with either constructor. The newer fields select objects by group ids
 * and landscape, and two flags narrow the lookup.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LookupTrackedObjectsAcrossLandscapeRequest {

    @Deprecated
    private String objectName;

    @Deprecated
    private TrackedObjectType objectType;

    @Deprecated
    private String agentId;

    private List<String> trackedObjectGroupIds;

    private String landscapeId;

    private boolean lookupOnlyTowardsDevelopmentSystem;

    private boolean doesSelectOnlyLastObjects;

    private Landscape landscape;

    /**
     * Sets only name, agent, type and the last-objects flag. Group ids, landscape id, landscape
     * and the development-system flag keep their defaults of null or false.
     */
    @Deprecated
    public LookupTrackedObjectsAcrossLandscapeRequest(String objectName, String agentId, TrackedObjectType objectType, boolean doesSelectOnlyLastObjects) {
        this.objectName = objectName;
        this.objectType = objectType;
        this.agentId = agentId;
        this.doesSelectOnlyLastObjects = doesSelectOnlyLastObjects;
    }
}
