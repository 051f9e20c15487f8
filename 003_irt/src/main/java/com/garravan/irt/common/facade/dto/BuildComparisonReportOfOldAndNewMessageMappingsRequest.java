/*
 * Pairs old and new message mappings by name to build a request for a comparison report. create
 * first matches each old mapping to the new mapping with the same name. It then adds every
 * unmatched new mapping with an empty old side. The constructor copies the pair list, and the flag
 * and file name pass through unchanged.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@Getter
@Setter
public class BuildComparisonReportOfOldAndNewMessageMappingsRequest {

    private List<PairOfMessageMappings> pairsOfMessageMappings;

    private boolean doRemoveIFlowNameFromReport;

    private String fileName;

    /**
     * Both maps must be non-null. Matched entries are removed from the caller's new map, so
     * afterwards that map holds only new mappings that had no old counterpart. Example: old {A, B}
     * and new {B, C} give the pairs (A, none), (B, B) and (none, C), and the new map is left
     * holding only C.
     */
    public static BuildComparisonReportOfOldAndNewMessageMappingsRequest create(
        Map<TrackedObject, byte[]> oldMessageMappingToPayloadMap,
        Map<TrackedObject, byte[]> newMessageMappingToPayloadMap,
        String fileName,
        boolean doRemoveIFlowNameFromReport
    ) {
        // Collectors.toMap throws IllegalStateException if two new mappings share a name. New
        // names must therefore be unique, while old names are not checked against each other.
        Map<String, TrackedObject> mappingNameToNewMapping = newMessageMappingToPayloadMap.keySet()
            .stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        List<PairOfMessageMappings> pairOfMessageMappings = new ArrayList<>();
        // first goes through old mappings to find their counterparts (by name) among the new mappings
        for (Map.Entry<TrackedObject, byte[]> oldMessageMappingToPayloadEntry : oldMessageMappingToPayloadMap.entrySet()) {
            TrackedObject oldMessageMapping = oldMessageMappingToPayloadEntry.getKey();
            // Matching uses the name only. An old mapping whose name is missing on the new side
            // gets a null new mapping and a null new payload.
            TrackedObject newMessageMapping = mappingNameToNewMapping.get(oldMessageMapping.getName());
            byte[] newMessageMappingPayload = newMessageMapping != null
                ? newMessageMappingToPayloadMap.get(newMessageMapping)
                : null;
            // If two old mappings share a name, both pair with the same new mapping, because the
            // first removal does not affect the name lookup map.
            pairOfMessageMappings.add(
                PairOfMessageMappings.builder()
                    .oldMessageMapping(oldMessageMapping)
                    .oldMessageMappingPayload(oldMessageMappingToPayloadEntry.getValue())
                    .newMessageMapping(newMessageMapping)
                    .newMessageMappingPayload(newMessageMappingPayload)
                    .build()
            );
            // remove so that only new mappings without an old counterpart remain in the map
            newMessageMappingToPayloadMap.remove(newMessageMapping);
        }

        // the remaining new mappings have no old counterpart, so the old side stays null
        for (Map.Entry<TrackedObject, byte[]> newMessageMappingToPayloadEntry : newMessageMappingToPayloadMap.entrySet()) {
            pairOfMessageMappings.add(
                PairOfMessageMappings.builder()
                    .oldMessageMapping(null)
                    .oldMessageMappingPayload(null)
                    .newMessageMapping(newMessageMappingToPayloadEntry.getKey())
                    .newMessageMappingPayload(newMessageMappingToPayloadEntry.getValue())
                    .build()
            );
        }

        // Pairs appear in the old map's iteration order, followed by the unmatched new mappings in
        // the new map's iteration order. With HashMap inputs, neither order is specified.
        return builder()
            .pairsOfMessageMappings(pairOfMessageMappings)
            .doRemoveIFlowNameFromReport(doRemoveIFlowNameFromReport)
            .fileName(fileName)
            .build();
    }

    public BuildComparisonReportOfOldAndNewMessageMappingsRequest(
        List<PairOfMessageMappings> pairsOfMessageMappings,
        boolean doRemoveIFlowNameFromReport,
        String fileName
    ) {
        this.doRemoveIFlowNameFromReport = doRemoveIFlowNameFromReport;
        // The list is copied into a new ArrayList, so a null argument gives an empty list and
        // later changes to the caller's list do not reach the request. The pair objects themselves
        // are shared.
        this.pairsOfMessageMappings = new ArrayList<>();
        if (pairsOfMessageMappings != null) {
            this.pairsOfMessageMappings.addAll(pairsOfMessageMappings);
        }
        this.fileName = fileName;
    }
}
