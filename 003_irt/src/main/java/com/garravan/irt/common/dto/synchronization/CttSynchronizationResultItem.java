/*
 * Holds the counters, timing figures and object lists that describe one synchronization run for a
 * single tracked object type. Callers bump the counters through the inc methods and add names,
 * failed results and ids as they process objects. Lombok generates getters, setters and both
 * constructors, so the all-args constructor can replace every field, collections included. Fields
 * marked with JsonIgnore stay out of JSON output, while getObjectTypeTitle adds a derived title to
 * it.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.tuple.Pair;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CttSynchronizationResultItem implements Serializable {

    private TrackedObjectType objectType;
    private int countProcessed;
    private int countTotal;
    private int countNew;
    private int countNewVersions;
    private int countDeletedVersions;
    private int countFailedObjectSynchronizations;

    /**
     * A set, so adding the same object name twice keeps one entry.
     */
    private Set<String> nonSyncObjectNames = new HashSet<>();

    private boolean synchronizationFinished;
    private boolean synchronizationFailed;
    private String errorMessage;

    private List<CttObjectSynchronizationResult> failedObjects = new ArrayList<>();

    private int downloadCount;
    private long maxDownloadTime;
    private long totalDownloadTime;
    private long averageDownloadTime;
    private long downloadedDataSize;
    private long totalProcessedObjects;
    private long maxObjectProcessingTime;
    private long averageObjectProcessingTime;

    /**
     * These id collections are left out of JSON and serve only in-process consumers such as
     * getNewVersionIds.
     */
    @JsonIgnore
    private List<String> createdObjectIds = new ArrayList<>();

    @JsonIgnore
    private List<Pair<String, String>> updatedObjectIds = new ArrayList<>();

    @JsonIgnore
    private List<String> effectivelyEqualObjectIds = new ArrayList<>();

    @JsonIgnore
    private List<String> deletedObjectIds = new ArrayList<>();

    @JsonIgnore
    private Set<String> processedGroupIds = new HashSet<>();

    /**
     * Appears in JSON as objectTypeTitle, and it needs objectType to be set or it throws a
     * NullPointerException.
     */
    @JsonProperty
    public String getObjectTypeTitle() {
        return objectType.getTitle();
    }

    public void incProcessed() {
        countProcessed++;
    }

    public void incTotal() {
        countTotal++;
    }

    public void incNew() {
        countNew++;
    }

    public void incNewVersions() {
        countNewVersions++;
    }

    public void incDeletedVersions() {
        countDeletedVersions++;
    }

    /**
     * Adds a batch count at once; for example, 3 deleted versions raise the counter from 2 to 5.
     */
    public void incDeletedVersions(int value) {
        countDeletedVersions += value;
    }

    public void incFailedObjectSynchronizations() {
        countFailedObjectSynchronizations++;
    }

    /**
     * Merges into the existing set rather than replacing it, so earlier names are kept.
     */
    public void addNonSyncObjects(Set<String> nonSyncObjectNames) {
        this.nonSyncObjectNames.addAll(nonSyncObjectNames);
    }

    public void addNonSyncObject(String nonSyncObjectName) {
        this.nonSyncObjectNames.add(nonSyncObjectName);
    }

    public void addFailedObject(CttObjectSynchronizationResult objectSynchronizationResult) {
        this.failedObjects.add(objectSynchronizationResult);
    }

    /**
     * Maps each updated pair to its right-hand element, so two pairs give two ids in the same
     * order, and it is kept out of JSON.
     */
    @JsonIgnore
    public List<String> getNewVersionIds() {
        return Utils.getValuesList(
            this.updatedObjectIds,
            Pair::getRight
        );
    }
}
