/*
 * Request that carries message mappings with their payloads, plus a flag for dropping the iflow
 * name from a comparison report.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@Getter
@Setter
public class BuildComparisonReportOfMessageMappingsRequest {

    private Map<TrackedObject, byte[]> messageMappingToPayloadMap;

    private boolean doRemoveIFlowNameFromReport;

    // copies the given map so later changes to it do not affect the request
    public BuildComparisonReportOfMessageMappingsRequest(
        Map<TrackedObject, byte[]> messageMappingToPayloadMap,
        boolean doRemoveIFlowNameFromReport
    ) {
        this.doRemoveIFlowNameFromReport = doRemoveIFlowNameFromReport;
        // The field is always a fresh HashMap, so a null argument gives an empty map rather than
        // null. Only the map itself is copied; the TrackedObject keys and byte arrays are still
        // shared with the caller.
        this.messageMappingToPayloadMap = new HashMap<>();
        if (messageMappingToPayloadMap != null) {
            this.messageMappingToPayloadMap.putAll(messageMappingToPayloadMap);
        }
    }
}
