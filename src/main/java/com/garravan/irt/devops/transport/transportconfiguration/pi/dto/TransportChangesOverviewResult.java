/*
 * Describes a transport's object changes as a small tree: the result names the transport and
 * landscape and holds one ObjectChanges per tracked object. Each ObjectChanges compares the object
 * with its previous version and holds one TargetState per target landscape item it was compared
 * against. Every class is Serializable with getters, setters and a no-argument constructor.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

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
 * Changes of the objects of a transport (or of one object) against their previous version and,
 * where possible, against the object on the target systems. Also posted back by the UI for the
 * CSV export.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TransportChangesOverviewResult implements Serializable {

    private String transportTechnicalId;

    private String landscapeId;

    /**
     * Starts as an empty list, never null, so callers can add entries straight away and a result
     * with no objects serializes as an empty list.
     */
    private List<ObjectChanges> objectChanges = new ArrayList<>();

    public enum ChangeType {
        NEW,
        CHANGED,
        UNCHANGED,
        DELETED
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class ObjectChanges implements Serializable {

        private String trackedObjectId;

        private String objectName;

        private TrackedObjectType objectType;

        private String version;

        private Date lastChangeDate;

        private String changedBy;

        private String previousVersion;

        private Date previousVersionChangeDate;

        private ChangeType changeTypeAgainstPreviousVersion;

        /**
         * Starts empty, so an object that was compared with no target still has a non-null list.
         */
        private List<TargetState> targetStates = new ArrayList<>();
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class TargetState implements Serializable {

        private String landscapeItemId;

        private String systemDescription;

        private String targetTrackedObjectId;

        private String targetVersion;

        private Date targetLastChangeDate;

        /**
         * Compares the object with this target system's copy, separately from the comparison with
         * the previous version above.
         */
        private ChangeType changeTypeAgainstTarget;
    }
}
