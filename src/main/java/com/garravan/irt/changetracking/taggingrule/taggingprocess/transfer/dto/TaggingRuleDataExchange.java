/*
 * JSON form of one tagging rule, field by field. prepareExport writes it, and the import methods
 * of TaggingRuleDataExchangeService read it.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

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
 * Portable form of a tagging rule: agents are named by system id so rules can be moved between
 * tenants.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TaggingRuleDataExchange {
    private String name;
    /**
     * This is the tag's name, not its id; prepareExport fills it in from the organization's tags.
     */
    private String tagName;
    private TrackedObjectType objectType;
    private EvaluatorType evaluatorType;
    private String condition;
    private boolean applyConditionToInternalPayload;
    /**
     * These defaults apply when a property is absent from the JSON. An imported entry without
     * these fields then gets empty criteria and an empty agent list instead of null.
     */
    private ObjectScopeCriteria objectScopeCriteria = new ObjectScopeCriteria();
    private List<String> agentSystemIds = new ArrayList<>();
}
