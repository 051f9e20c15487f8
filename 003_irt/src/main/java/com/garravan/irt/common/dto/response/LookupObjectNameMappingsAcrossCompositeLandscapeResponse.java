/*
 * Gathers name-mapping lookups across a landscape into four maps that link landscape item IDs to
 * group IDs, group IDs to correlation IDs, and correlation IDs to TrackedObjectNameMapping lists.
 * Each map starts empty, so a no-arg instance never returns a null map unless a setter stores one.
 */
package com.garravan.irt.common.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class LookupObjectNameMappingsAcrossCompositeLandscapeResponse {

    private Map<String, LandscapeItem> landscapeItemsMap = new HashMap<>();
    private Map<String, List<TrackedObjectNameMapping>> globalMappingCorrelationIdToTrackedObjectNameMappingsMap = new HashMap<>();
    private Map<String, String> trackedObjectGroupIdToGlobalMappingCorrelationIdMap = new HashMap<>();
    private Map<String, Set<String>> landscapeItemIdToTrackedObjectGroupIdsMap = new HashMap<>();

    @JsonIgnore
    public Map<String, Set<String>> getLandscapeItemIdToTrackedObjectGroupIdsMap() {
        return landscapeItemIdToTrackedObjectGroupIdsMap;
    }
}
