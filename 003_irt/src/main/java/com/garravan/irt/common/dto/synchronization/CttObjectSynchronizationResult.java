/*
 * Carries the outcome of synchronizing one tracked object. It records identifiers, name, type and
 * group, whether the object was a first version, equal to the previous one or deleted, timings,
 * payload size and failure details. Each constructor fills a different subset of fields for one
 * kind of outcome and leaves the rest at Java defaults. Setters can fill in any field afterwards.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CttObjectSynchronizationResult implements Serializable {

    private String trackedObjectId;
    private String parentTrackedObjectId;
    private String trackedObjectName;
    private TrackedObjectType objectType;
    private String groupId;
    private boolean firstVersion;
    private boolean versionsAreEqual;
    /**
     * A wrapper type, so null means the value was never given. Only the third constructor or the
     * setter sets it. While it is null, isVersionsAreEffectivelyEqual falls back to
     * versionsAreEqual.
     */
    private Boolean versionsAreEffectivelyEqual;
    private boolean deleted;
    /**
     * Zero unless the second or third constructor or a setter provides it. processingTime is
     * filled only through its setter.
     */
    private long downloadTime;
    private long downloadedPayloadSize;
    private long processingTime;
    private boolean synchronizationFailed;
    private String errorMessage;

    /**
     * An outcome without download data. downloadTime, downloadedPayloadSize and processingTime
     * stay 0, synchronizationFailed stays false and errorMessage stays null.
     */
    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean deleted) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.deleted = deleted;
    }

    /**
     * An outcome of a download. deleted stays false and versionsAreEffectivelyEqual stays null, so
     * the effective check falls back to versionsAreEqual.
     */
    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        long downloadTime,
        long downloadedPayloadSize) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.downloadTime = downloadTime;
        this.downloadedPayloadSize = downloadedPayloadSize;
    }

    /**
     * The primitive boolean is autoboxed, so after this constructor versionsAreEffectivelyEqual is
     * never null and decides the effective check on its own.
     */
    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean versionsAreEffectivelyEqual,
        long downloadTime,
        long downloadedPayloadSize) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.versionsAreEffectivelyEqual = versionsAreEffectivelyEqual;
        this.downloadTime = downloadTime;
        this.downloadedPayloadSize = downloadedPayloadSize;
    }

    /**
     * Records a failure outcome. Download figures stay 0, deleted stays false and
     * versionsAreEffectivelyEqual stays null.
     */
    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean synchronizationFailed,
        String errorMessage) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.synchronizationFailed = synchronizationFailed;
        this.errorMessage = errorMessage;
    }


    /**
     * Written by hand, so Lombok does not generate this getter. versionsAreEqual false with
     * versionsAreEffectivelyEqual true returns true, and with it null returns false.
     */
    public boolean isVersionsAreEffectivelyEqual() {
        if (versionsAreEffectivelyEqual != null) {
            return versionsAreEffectivelyEqual;
        }
        return versionsAreEqual;
    }

    @JsonIgnore
    public CttObjectSynchronizationResult getSelf() {
        return this;
    }
}
