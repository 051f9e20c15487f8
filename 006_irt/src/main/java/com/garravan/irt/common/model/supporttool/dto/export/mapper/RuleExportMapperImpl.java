/*
 * Builds the rule block of an exported alert and returns null for a null rule. The title is the
 * rule's subject, id and criticality are copied, and labels come from the deserialized additional
 * data via a helper.
 */
package com.garravan.irt.common.model.supporttool.dto.export.mapper;

import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;

import java.util.ArrayList;
import java.util.Set;

public class RuleExportMapperImpl implements RuleExportMapper {

    @Override
    public AlertDto.RuleMetadata prepareRuleMetadata(Rule rule) {
        if (rule == null) {
            return null;
        }

        AlertDto.RuleMetadata ruleMetadata = new AlertDto.RuleMetadata();

        ruleMetadata.setTitle(rule.getSubject());
        Set<String> labels = ruleDeserializedAdditionalDataLabels(rule);
        // Labels stay unset when the additional data or its label set is null. Otherwise the set
        // is copied into a new list in the set's iteration order; for example, a set of two labels
        // gives a two-element list.
        if (labels != null) {
            ruleMetadata.setLabels(new ArrayList<>(labels));
        }
        ruleMetadata.setId(rule.getId());
        ruleMetadata.setCriticality(rule.getCriticality());

        return ruleMetadata;
    }

    private Set<String> ruleDeserializedAdditionalDataLabels(Rule rule) {
        Rule.AdditionalData deserializedAdditionalData = rule.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getLabels();
    }
}
