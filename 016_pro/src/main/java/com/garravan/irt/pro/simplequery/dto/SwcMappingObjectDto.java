/*
 * Carries software component names by id and, for each id, an insertion-ordered set of mapped ids.
 */
package com.garravan.irt.pro.simplequery.dto;

import java.util.LinkedHashSet;
import java.util.Map;

public record SwcMappingObjectDto(Map<String, String> swcIdToSwcNameMap,
                                  Map<String, LinkedHashSet<String>> swcIdsMapping) {
}
