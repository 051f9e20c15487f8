package com.garravan.irt.ai.domain.iflow;

import java.util.Date;
import java.util.List;

/**
 * Domain query object for iFlow searches.
 *
 * @param trackedObjectIds iFlow tracked object IDs to search for
 * @param names            iFlow names to filter by
 * @param packageNames     integration package names to filter by
 * @param fromLastChangeDate lower bound for the iFlow last change date
 * @param semanticQuery    free-text semantic search query
 * @param agentSystemName  agent system name to scope results
 * @param agentId          agent identifier to scope results
 * @param includeDescription whether iFlow descriptions should be included in results
 */
public record IflowSearchQuery(
    List<String> trackedObjectIds,
    List<String> names,
    List<String> packageNames,
    Date fromLastChangeDate,
    String semanticQuery,
    String agentSystemName,
    String agentId,
    boolean includeDescription
) {
}
