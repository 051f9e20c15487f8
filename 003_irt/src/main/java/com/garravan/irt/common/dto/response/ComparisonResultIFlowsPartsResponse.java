/*
 * Holds a diff result as two maps keyed by element name, one with the DiffLine lists for the old
 * side and one for the new side; Lombok supplies accessors and both constructors.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.diff.core.dto.DiffLine;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ComparisonResultIFlowsPartsResponse {

    private Map<String, List<DiffLine>> oldElementNameToDiffLinesMap;
    private Map<String, List<DiffLine>> newElementNameToDiffLinesMap;
}
