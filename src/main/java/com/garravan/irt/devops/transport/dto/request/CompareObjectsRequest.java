/*
 * Immutable request that names the transport item to compare and the ComparisonMode to use.
 */
package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.devops.transport.diff.ComparisonMode;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class CompareObjectsRequest implements Serializable {

    private final String transportItemId;

    private final ComparisonMode comparisonMode;

    /**
     * Names of the iFlow elements to compare; used only in BPMN_VIEWER_DIFF mode.
     */
    private final Set<String> elementNames;

    /**
     * Leaves elementNames null, which the BPMN viewer filtering treats like an empty set, so the
     * report is returned unfiltered.
     */
    public CompareObjectsRequest(String transportItemId, ComparisonMode comparisonMode) {
        this(transportItemId, comparisonMode, null);
    }
}
