/*
 * Carries what create and edit need for a rule. validateTaggingRuleRequest checks it, and
 * fillTaggingRule copies it into the rule, using tagName as the rule name when name is null.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Create/edit payload of a tagging rule. On edit, id names the rule to change. The rule is saved
 * under tagName; the tag is created when the organization has none with that name.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TaggingRuleRequest {
    private String id;
    private String name;
    private String tagName;
    private TrackedObjectType objectType;
    private EvaluatorType evaluatorType;
    private String condition;
    private boolean applyConditionToInternalPayload;
    /**
     * Starts as an empty list, so a request that never sets agents holds a non-null list.
     */
    private List<String> agentIds = new ArrayList<>();
    private ObjectScopeCriteria objectScopeCriteria = new ObjectScopeCriteria();

    /**
     * A null set through the setter is replaced on the next read: the getter stores and returns a
     * new empty criteria, so the validator and fillTaggingRule never see null.
     */
    public ObjectScopeCriteria getObjectScopeCriteria() {
        if (objectScopeCriteria == null) {
            objectScopeCriteria = new ObjectScopeCriteria();
        }
        return objectScopeCriteria;
    }
}
