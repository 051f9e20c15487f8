/*
 * Describes one rename step as a rule type and old and new values. validate reports missing
 * values, and getTargetName applies the rule to a name. The switch in getTargetName has no
 * default, so it compiles only while it covers every RuleType constant.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a source name into the target name during transport: ADD_PREFIX puts newValue in front,
 * REMOVE_PREFIX strips oldValue from the front, REPLACE_PREFIX swaps a leading oldValue for
 * newValue. Names that do not start with oldValue are left as they are.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ParameterMappingRule implements Serializable {

    private String description;
    private RuleType ruleType;
    private String oldValue;
    private String newValue;

    /**
     * Returns the problems of the rule, one per line; an empty string for a valid rule.
     */
    public String validate() {
        // Messages end with the platform line separator, so the result is either empty or one
        // message per line.
        StringBuilder errors = new StringBuilder();
        // Without a type the other checks mean nothing, so this message is returned alone.
        if (ruleType == null) {
            errors.append("Rule type is not defined").append(System.lineSeparator());
            return errors.toString();
        }
        // isEmpty treats null and "" alike: removing or replacing an empty prefix is refused.
        if ((RuleType.REMOVE_PREFIX.equals(ruleType) || RuleType.REPLACE_PREFIX.equals(ruleType)) && StringUtils.isEmpty(oldValue)) {
            errors.append(String.format("Old value must be defined for %s rule", ruleType)).append(System.lineSeparator());
        }
        // Only null is refused here, so "" is a valid new value that simply strips the old prefix.
        if (RuleType.REPLACE_PREFIX.equals(ruleType) && newValue == null) {
            errors.append(String.format("New value must be defined for %s rule", ruleType)).append(System.lineSeparator());
        }
        return errors.toString();
    }

    /**
     * A null name or missing type gives the name back unchanged. With oldValue "DEV_" and newValue
     * "QA_", "DEV_Order" becomes "QA_Order" and "TEST_Order" stays as it is.
     */
    public String getTargetName(String sourceName) {
        if (sourceName == null || ruleType == null) {
            return sourceName;
        }
        return switch (ruleType) {
            // A null newValue counts as "", so "Order" with newValue "DEV_" gives "DEV_Order" and
            // with null stays "Order".
            case ADD_PREFIX -> StringUtils.defaultString(newValue) + sourceName;
            // The empty-value guard keeps a rule that failed validation from throwing here;
            // "DEV_Order" with oldValue "DEV_" gives "Order".
            case REMOVE_PREFIX -> StringUtils.isNotEmpty(oldValue) && sourceName.startsWith(oldValue)
                ? sourceName.substring(oldValue.length())
                : sourceName;
            case REPLACE_PREFIX -> StringUtils.isNotEmpty(oldValue) && sourceName.startsWith(oldValue)
                ? StringUtils.defaultString(newValue) + sourceName.substring(oldValue.length())
                : sourceName;
        };
    }
}
