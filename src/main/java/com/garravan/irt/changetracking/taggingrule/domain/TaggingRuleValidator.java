/*
 * Validates tagging rule requests and condition test requests. Each public method builds its own
 * Validator, which collects every failed check and throws once at the end. Storing a rule needs
 * the shared checks plus tag name, condition and evaluator type. Testing a rule's condition needs
 * only the shared checks on object type, agents and regex patterns. A condition test request needs
 * an evaluator type, an expression and a test payload.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.util.Validator;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Checks tagging rule requests before they are stored or used to look up objects. All problems of
 * one request are reported together in a single IllegalArgumentException.
 */
@Component
public class TaggingRuleValidator {

    /**
     * Everything needed to store a rule: the fields needed for the condition test plus the tag
     * name and the condition.
     */
    public void validateTaggingRuleRequest(TaggingRuleRequest taggingRuleRequest) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Tagging rule is not valid: ");
        validator.requireObjectIsNotNull(taggingRuleRequest, "request must be defined");
        // The null check only records an error, so the field checks are skipped to avoid
        // dereferencing a null request; the recorded error is still thrown below.
        if (taggingRuleRequest != null) {
            validator.requireStringIsNotBlank(taggingRuleRequest.getTagName(), "tag name must be defined");
            validator.requireStringIsNotBlank(taggingRuleRequest.getCondition(), "condition must be defined");
            validator.requireObjectIsNotNull(taggingRuleRequest.getEvaluatorType(), "evaluator type must be defined");
            validateCommonFields(taggingRuleRequest, validator);
        }
        // Nothing is thrown before this call, so one request reports all its problems at once.
        validator.throwIfAtLeastOneErrorRegistered();
    }

    /**
     * Tag name, condition and evaluator type may be missing here.
     */
    public void validateTaggingRuleRequestForConditionTest(TaggingRuleRequest taggingRuleRequest) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Tagging rule is not valid: ");
        validator.requireObjectIsNotNull(taggingRuleRequest, "request must be defined");
        if (taggingRuleRequest != null) {
            validateCommonFields(taggingRuleRequest, validator);
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }

    public void validateConditionTestRequest(ConditionTestRequest conditionTestRequest) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Condition test request is not valid: ");
        validator.requireObjectIsNotNull(conditionTestRequest, "request must be defined");
        if (conditionTestRequest != null) {
            validator.requireObjectIsNotNull(conditionTestRequest.getEvaluatorType(), "evaluator type must be defined");
            validator.requireStringIsNotBlank(conditionTestRequest.getExpression(), "expression must be defined");
            // Only null is rejected for the test payload, so an empty payload passes.
            validator.requireObjectIsNotNull(conditionTestRequest.getTestPayload(), "test payload must be defined");
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }

    private void validateCommonFields(TaggingRuleRequest taggingRuleRequest, Validator<IllegalArgumentException> validator) {
        validator.requireObjectIsNotNull(taggingRuleRequest.getObjectType(), "object type must be defined");
        validator.requireCollectionIsNotEmpty(taggingRuleRequest.getAgentIds(), "at least one agent must be selected");
        // getObjectScopeCriteria never returns null, so these reads can't fail even if the
        // criteria were set to null; the patterns themselves may still be null.
        String objectNamePattern = taggingRuleRequest.getObjectScopeCriteria().getObjectNamePattern();
        String packageNamePattern = taggingRuleRequest.getObjectScopeCriteria().getPackageNamePattern();
        // Both patterns are optional: a null or blank pattern counts as valid.
        validator.requireConditionIsMet(() -> isValidRegex(objectNamePattern), "object name pattern is not a valid regular expression");
        validator.requireConditionIsMet(() -> isValidRegex(packageNamePattern), "package name pattern is not a valid regular expression");
    }

    private static boolean isValidRegex(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            return true;
        }
        try {
            // Compiled only to check the syntax; the compiled pattern is discarded.
            Pattern.compile(pattern);
            return true;
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }
}
