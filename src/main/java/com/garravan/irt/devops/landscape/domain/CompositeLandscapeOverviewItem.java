/*
 * Holds one row of the composite landscape overview built by CompositeLandscapeOverviewService:
 * the source object's type and names, plus one LandscapeItemObject per system. Both classes are
 * plain serializable beans with Lombok accessors and no logic.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An object of the source system of a composite landscape and its counterpart on every system of
 * the composite landscape, in branch order (source first).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CompositeLandscapeOverviewItem implements Serializable {

    private TrackedObjectType objectType;
    private String objectName;
    private String displayedName;
    /**
     * Starts empty. The service appends the source entry first and then one entry per landscape,
     * so index i > 0 is the target of the i-th landscape.
     */
    private List<LandscapeItemObject> landscapeItemObjects = new ArrayList<>();

    /**
     * The expected name of the object on one landscape item and the object found there, if any.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class LandscapeItemObject implements Serializable {

        private String landscapeItemId;
        private String systemDescription;
        private String objectName;
        /**
         * False when nothing was found under objectName on that item; the four fields below then
         * stay null.
         */
        private boolean exists;
        private String trackedObjectId;
        private String groupId;
        private String version;
        private Date lastChangeDate;
    }
}
