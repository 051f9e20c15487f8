/*
 * Holds the technical names of changed API packages that narrow a synchronization for the API_HUB
 * platform. Names are collected through setApiPackageName and unioned with another filter of the
 * same class by mergeWithSynchronizationFilter. copy duplicates them, and they can be read back
 * for the API_PACKAGE type only.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class ApiHubTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    /**
     * Starts as an empty set. The Lombok setter can replace it, even with null, and the merge
     * treats null as empty.
     */
    private Set<String> changedApiPackageTechnicalNames;

    public ApiHubTrackedObjectsSynchronizationFilter() {
        changedApiPackageTechnicalNames = new HashSet<>();
    }

    @Override
    public String getType() {
        return "api-hub-filter";
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.API_HUB.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        // A null argument or a filter of another subclass fails the pattern match, so the merge
        // leaves this filter unchanged.
        if (!(trackedObjectsSynchronizationFilter instanceof ApiHubTrackedObjectsSynchronizationFilter tempCpiTrackedObjectsSynchronizationFilter)) {
            return;
        }
        Set<String> tempNames = new HashSet<>();
        if (changedApiPackageTechnicalNames != null) {
            tempNames.addAll(changedApiPackageTechnicalNames);
        }
        if (tempCpiTrackedObjectsSynchronizationFilter.getChangedApiPackageTechnicalNames() != null) {
            tempNames.addAll(tempCpiTrackedObjectsSynchronizationFilter.getChangedApiPackageTechnicalNames());
        }
        // Stores a fresh set, so the other filter's set is never shared with this one. For
        // example, {a,b} merged with {b,c} gives {a,b,c}.
        this.changedApiPackageTechnicalNames = new HashSet<>(tempNames);
    }

    @Override
    public TrackedObjectsSynchronizationFilter copy() {
        ApiHubTrackedObjectsSynchronizationFilter newFilter = new ApiHubTrackedObjectsSynchronizationFilter();
        newFilter.getChangedApiPackageTechnicalNames().addAll(this.changedApiPackageTechnicalNames);
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        switch (trackedObjectType) {
            case API_PACKAGE:
                // Returns the live field, so a caller's changes to the set reach this filter.
                return this.changedApiPackageTechnicalNames;
            default:
                log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
                return null;
        }
    }

    /**
     * Adds rather than replaces, so each call adds one more name and duplicates collapse.
     */
    public void setApiPackageName(String apiPackageName) {
        this.changedApiPackageTechnicalNames.add(apiPackageName);
    }
}
