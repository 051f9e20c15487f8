/*
 * Immutable, builder-made response on stored naming convention rules: whether any exist, the rows,
 * object counts per tag, an optional warning text and the untagged objects. Unset fields stay
 * null, and the flag stays false.
 */
package com.garravan.irt.devops.namingvalidation.dto;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class ExistingNamingConventionRulesResponse {

    private boolean existingRules;
    private List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows;
    private List<NamingConventionRuleTagWithObjectsCount> namingConventionRuleTagsWithObjectsCount;
    private String nonBlockingValidationWarningRelatedToMultipleTagsPerObject;
    private List<TrackedObjectShortInfo> untaggedTrackedObjects;
}
