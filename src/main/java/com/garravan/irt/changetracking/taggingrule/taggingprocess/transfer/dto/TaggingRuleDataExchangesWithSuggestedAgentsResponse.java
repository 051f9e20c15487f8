/*
 * Result of parsing an export file: the parsed rules, plus their distinct system ids split into
 * those with a matching agent and those without.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Parsed export file with, per system id used in it, the agent of this organization that has the
 * same system id (if any).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TaggingRuleDataExchangesWithSuggestedAgentsResponse {
    private List<TaggingRuleDataExchange> taggingRuleDataExchanges = new ArrayList<>();
    /**
     * Insertion-ordered, so ids keep the order in which they first appear in the file. Each id
     * lands either in this map or in notFoundSystemIds, never both.
     */
    private Map<String, String> systemIdToSuggestedAgentId = new LinkedHashMap<>();
    private Set<String> notFoundSystemIds = new LinkedHashSet<>();
}
