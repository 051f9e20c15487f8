/*
 * Immutable, builder-made response. The two counts are primitive ints, so they read 0 rather than
 * null when not set, while the tag list stays null.
 */
package com.garravan.irt.devops.namingvalidation.dto;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of an upload: objects tagged per rule tag, and objects matching no rule.
 */
@Getter
@Builder
@ToString
public class NamingConventionRulesResponse {

    private List<NamingConventionRuleTagWithObjectsCount> namingConventionRuleTagsWithObjectsCount;
    private int taggedObjectsCount;
    private int untaggedObjectsCount;
}
