/*
 * Holds the outcome of attaching tracked objects: IDs filtered for a TPM reason, objects denied
 * transport with a reason, objects excluded from transport, and whether nothing was attached.
 * merge folds many such results into one with duplicates removed, and getFilteredObjectIds
 * collects the IDs from the two object lists.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AttachTrackedObjectsResult implements Serializable {

    /**
     * Builder.Default keeps these empty collections when the builder leaves a field unset, so
     * builder-made instances do not start with null collections.
     */
    @Builder.Default
    private Set<String> filteredTpmTrackedObjectIds = new HashSet<>();
    @Builder.Default
    private List<DeniedTrackedObjectShortInfo> filteredObjectsWhoseTransportIsDenied = new ArrayList<>();
    @Builder.Default
    private List<TrackedObjectShortInfo> filteredObjectsThatWereExcludedFromTransport = new ArrayList<>();
    /**
     * Defaults to false, including for the empty result returned by merge.
     */
    private boolean noObjectsAttached;

    /**
     * A null or empty input yields a fresh empty result; every element's collections must be
     * non-null, because addAll throws on a null argument.
     */
    public static AttachTrackedObjectsResult merge(Collection<AttachTrackedObjectsResult> attachTrackedObjectsResults) {
        if (CollectionUtils.isEmpty(attachTrackedObjectsResults)) {
            return new AttachTrackedObjectsResult();
        }
        // need SortedSet here to avoid duplicates and to leave a data in stable order
        Set<DeniedTrackedObjectShortInfo> unifiedSetOfFilteredObjectsWhoseTransportIsDenied = new TreeSet<>();
        // A plain HashSet, so the merged TPM IDs keep no particular order, unlike the two object
        // lists.
        Set<String> unifiedSetOfFilteredTpmTrackedObjectIds = new HashSet<>();
        for (AttachTrackedObjectsResult attachTrackedObjectsResult : attachTrackedObjectsResults) {
            // TreeSet drops an element when compareTo finds an equal one already present, not when
            // equals does.
            unifiedSetOfFilteredObjectsWhoseTransportIsDenied.addAll(attachTrackedObjectsResult.getFilteredObjectsWhoseTransportIsDenied());
            unifiedSetOfFilteredTpmTrackedObjectIds.addAll(attachTrackedObjectsResult.getFilteredTpmTrackedObjectIds());
        }
        // need SortedSet here to avoid duplicates and to leave a data in stable order
        Set<TrackedObjectShortInfo> unifiedSetOfFilteredObjectsThatWereExcludedFromTransport = new TreeSet<>();
        for (AttachTrackedObjectsResult attachTrackedObjectsResult : attachTrackedObjectsResults) {
            unifiedSetOfFilteredObjectsThatWereExcludedFromTransport.addAll(attachTrackedObjectsResult.getFilteredObjectsThatWereExcludedFromTransport());
        }
        // True only if every input attached nothing; inputs flagged true and false give false.
        boolean allResultsAttachedNothing = attachTrackedObjectsResults
                .stream()
                .allMatch(AttachTrackedObjectsResult::isNoObjectsAttached);
        // The sorted sets are copied into ArrayLists, so the list fields keep the TreeSet order.
        return AttachTrackedObjectsResult
                .builder()
                .filteredTpmTrackedObjectIds(unifiedSetOfFilteredTpmTrackedObjectIds)
                .filteredObjectsWhoseTransportIsDenied(new ArrayList<>(unifiedSetOfFilteredObjectsWhoseTransportIsDenied))
                .filteredObjectsThatWereExcludedFromTransport(new ArrayList<>(unifiedSetOfFilteredObjectsThatWereExcludedFromTransport))
                .noObjectsAttached(allResultsAttachedNothing)
                .build();
    }

    @JsonIgnore
    public Set<String> getFilteredObjectIds() {
        Set<String> filteredObjectIds = new HashSet<>();
        filteredObjectIds.addAll(Utils.getValuesSet(filteredObjectsWhoseTransportIsDenied, GeneralShortInfo::getId));
        filteredObjectIds.addAll(Utils.getValuesSet(filteredObjectsThatWereExcludedFromTransport, GeneralShortInfo::getId));
        return filteredObjectIds;
    }
}
