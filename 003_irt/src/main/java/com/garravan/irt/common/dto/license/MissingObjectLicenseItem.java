/*
 * Describes one tracked object that lacks license coverage, with testing, devOps and migration
 * flags and a lazily created list of dependent tracked objects. buildKey derives a key from the
 * item's name and system id.
 */
package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hashing use only objectName and systemId. Two items that differ in other fields,
 * such as trackedObjectId or the flags, therefore count as duplicates in sets and as the same map
 * key.
 */
@EqualsAndHashCode(of = {"objectName", "systemId"})
@ToString
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MissingObjectLicenseItem {

    private String trackedObjectId;
    private String objectName;
    private String displayedName;
    private String initiator;
    private String reactor;
    private TrackedObjectType objectType;
    private String systemId;
    private boolean testing;
    private boolean devOps;
    private boolean migration;
    private boolean scenarioObjectRequested = false;
    private List<TrackedObject> dependentTrackedObjects;

    // Replaces a null list with a new empty ArrayList and stores it, so callers can add dependents
    // to the returned list without a null check.
    public List<TrackedObject> getDependentTrackedObjects() {
        if (dependentTrackedObjects == null) {
            dependentTrackedObjects = new ArrayList<>();
        }
        return dependentTrackedObjects;
    }

    // The item's systemId goes into the key's agentId field. Keys of two items are equal exactly
    // when their objectName and systemId both match.
    public static MissingObjectLicenseItemKey buildKey(MissingObjectLicenseItem missingObjectLicenseItem) {
        return new MissingObjectLicenseItemKey(missingObjectLicenseItem.getObjectName(), missingObjectLicenseItem.getSystemId());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class MissingObjectLicenseItemKey {

        private String objectName;
        private String agentId;
    }
}
