/*
 * Filters the rules of one organization by a list of rule ids and a consumer id.
 * copyRuleSearchCriteria clones both onto a new instance created with the same organization id.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RuleSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ruleIds;
    private String consumerId;

    public RuleSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static RuleSearchCriteria copyRuleSearchCriteria(RuleSearchCriteria oldRuleSearchCriteria) {
        // Both fields come across through setters, so a field added later needs its own line here.
        RuleSearchCriteria newRuleSearchCriteria = new RuleSearchCriteria(oldRuleSearchCriteria.getOrganizationId());
        newRuleSearchCriteria.setRuleIds(oldRuleSearchCriteria.getRuleIds());
        newRuleSearchCriteria.setConsumerId(oldRuleSearchCriteria.getConsumerId());
        return newRuleSearchCriteria;
    }
}
