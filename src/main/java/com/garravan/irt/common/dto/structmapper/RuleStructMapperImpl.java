/*
 * Implements the mapper with explicit setter calls: both public methods return null for null
 * input, build a fresh Rule and share copyRuleFields, and the update variant sets the id first.
 * Because every field is listed by hand, a field added to CreateRuleRequest or Rule stays unmapped
 * until it is added here.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.model.supporttool.Rule;

/**
 * Mappers.getMapper finds this class by the interface name plus Impl in the same package. The
 * external integration fields of the requests are not rule fields; the controller links them.
 */
public class RuleStructMapperImpl implements RuleStructMapper {

    @Override
    public Rule transformCreateRuleRequestToRule(CreateRuleRequest createRuleRequest) {
        if (createRuleRequest == null) {
            return null;
        }
        Rule rule = new Rule();
        copyRuleFields(createRuleRequest, rule);
        return rule;
    }

    @Override
    public Rule transformUpdateRuleRequestToRule(UpdateRuleRequest updateRuleRequest) {
        if (updateRuleRequest == null) {
            return null;
        }
        Rule rule = new Rule();
        // The only difference from creation; without it the mapped rule would carry no id.
        rule.setId(updateRuleRequest.getId());
        copyRuleFields(updateRuleRequest, rule);
        return rule;
    }

    /**
     * Takes CreateRuleRequest so that UpdateRuleRequest, its subclass, goes through the same copy.
     */
    private void copyRuleFields(CreateRuleRequest ruleRequest, Rule rule) {
        rule.setConsumerId(ruleRequest.getConsumerId());
        rule.setSubject(ruleRequest.getSubject());
        rule.setMessage(ruleRequest.getMessage());
        rule.setXpath(ruleRequest.getXpath());
        rule.setStepNum(ruleRequest.getStepNum());
        rule.setCriticality(ruleRequest.getCriticality());
        rule.setTestXml(ruleRequest.getTestXml());
        rule.setInitialStatus(ruleRequest.getInitialStatus());
        rule.setMuteSimilarNotificationsPeriod(ruleRequest.getMuteSimilarNotificationsPeriod());
        rule.setDoNotSendNotificationsAutomatically(ruleRequest.isDoNotSendNotificationsAutomatically());
        rule.setDoNotSendNotificationsForMessagesWithRetryStatusImmediately(ruleRequest.isDoNotSendNotificationsForMessagesWithRetryStatusImmediately());
        rule.setPeriodAfterWhichMessageWithRetryStatusIsConsideredHandled(ruleRequest.getPeriodAfterWhichMessageWithRetryStatusIsConsideredHandled());
        // The additional data travels as JSON text in the rule, so it is serialized right away.
        if (ruleRequest.getAdditionalData() != null) {
            // Skipped when null, so serializeAdditionalData is never called without data to
            // serialize.
            rule.setDeserializedAdditionalData(ruleRequest.getAdditionalData());
            // Must follow setDeserializedAdditionalData, since it serializes the value that was
            // just set.
            rule.serializeAdditionalData();
        }
    }
}
