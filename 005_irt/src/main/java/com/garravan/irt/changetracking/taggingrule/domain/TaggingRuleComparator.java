/*
 * Decides whether an edit to a tagging rule changed anything that affects what it tags, by
 * comparing the new and old versions field by field.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

public class TaggingRuleComparator {

    public static boolean checkIfUpdatedRuleShouldBeOutDated(TaggingRule newTaggingRule, TaggingRule oldTaggingRule) {
        ObjectScopeCriteria newObjectScopeCriteria = newTaggingRule.getDeserializedAdditionalData().getObjectScopeCriteria();
        ObjectScopeCriteria oldObjectScopeCriteria = oldTaggingRule.getDeserializedAdditionalData().getObjectScopeCriteria();
        // True if any of six properties differs: scope criteria, object type, evaluator type,
        // condition, agents or the internal-payload flag. equals is called on the new rule's
        // values, so those must be non-null.
        return !newObjectScopeCriteria.equals(oldObjectScopeCriteria)
            || !trackedObjectTypesAreEqual(newTaggingRule.getObjectType(), oldTaggingRule.getObjectType())
            || !newTaggingRule.getEvaluatorType().equals(oldTaggingRule.getEvaluatorType())
            || !newTaggingRule.getCondition().equals(oldTaggingRule.getCondition())
            || !newTaggingRule.getAgents().equals(oldTaggingRule.getAgents())
            || newTaggingRule.isApplyConditionToInternalPayload() != oldTaggingRule.isApplyConditionToInternalPayload();
    }

    /**
     * Plain equals, so a null new type throws NullPointerException.
     */
    private static boolean trackedObjectTypesAreEqual(TrackedObjectType newTrackedObjectType, TrackedObjectType oldTrackedObjectType) {
        return newTrackedObjectType.equals(oldTrackedObjectType);
    }
}
