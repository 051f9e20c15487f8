/*
 * Holds three flags and a set of tagging-rule agent ids for a tag search.
 */
package com.garravan.irt.changetracking.tag.dto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Only the implicit constructor exists, so flags start false and the set null.
 */
@Getter
@Setter
@ToString
public class TagSearchRequest {
    private boolean allTechnicalIncluded;
    private boolean initTagsRelatedToTaggingRules;
    private boolean allNonTechnicalIncluded;
    private Set<String> agentIdsOfTaggingRules;
}
