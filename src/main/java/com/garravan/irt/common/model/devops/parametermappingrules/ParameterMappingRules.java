/*
 * Groups a landscape's rename rules: one technical-name and one displayed-name rule per object
 * type, plus rules for URL paths and partner ids. The static factory builds ADD_PREFIX rules for
 * the types of a platform. getTargetTechnicalName looks up the rule for a type and applies it to a
 * name.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The name mapping rules of a landscape: technical and displayed names per object type, the URL
 * path of endpoints and (for CPI) partner directory ids.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ParameterMappingRules implements Serializable {

    /**
     * LinkedHashMap keeps entries in the order the factory adds them, which is the platform's type
     * order.
     */
    private Map<TrackedObjectType, ParameterMappingRule> objectTypeToTechnicalNameMappingRuleMap = new LinkedHashMap<>();
    private Map<TrackedObjectType, ParameterMappingRule> objectTypeToDisplayedNameMappingRuleMap = new LinkedHashMap<>();
    private ParameterMappingRule urlPathMappingRule;
    /**
     * Stays null unless the factory is asked for it on CPI.
     */
    private ParameterMappingRule pidNameMappingRule;

    /**
     * Rules for every object type of the platform that ADD_PREFIX the given prefix; a null prefix
     * gives rules that keep names unchanged. The PID rule is created only for CPI and only when
     * requested.
     */
    public static ParameterMappingRules createDefaultParameterMappingRules(Platform platform, String prefix, boolean withPidNameMappingRule) {
        ParameterMappingRules parameterMappingRules = new ParameterMappingRules();
        // Each type gets both a technical and a displayed rule with the same prefix; for
        // API_MANAGEMENT and prefix "DEV_", an API_PROXY named "Orders" maps to "DEV_Orders".
        for (TrackedObjectType trackedObjectType : getObjectTypesWithMappedNames(platform)) {
            parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().put(
                trackedObjectType, addPrefixRule("Technical name of " + trackedObjectType, prefix)
            );
            parameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap().put(
                trackedObjectType, addPrefixRule("Displayed name of " + trackedObjectType, prefix)
            );
        }
        // Added for every platform, even one with no listed types.
        parameterMappingRules.setUrlPathMappingRule(addPrefixRule("URL path", prefix));
        // A PID rule asked for on another platform is not created and stays null.
        if (Platform.CPI == platform && withPidNameMappingRule) {
            parameterMappingRules.setPidNameMappingRule(addPrefixRule("Partner ID", prefix));
        }
        return parameterMappingRules;
    }

    /**
     * Technical name that an object of the given type gets in the target system: the technical
     * name rule of its type applied to the source name; a type without a rule keeps its name. The
     * rules work on names only, so the version does not change the result.
     */
    public String getTargetTechnicalName(String sourceName, String version, TrackedObjectType objectType) {
        // A null map or a type without a rule both keep the source name.
        ParameterMappingRule rule = objectTypeToTechnicalNameMappingRuleMap == null ? null : objectTypeToTechnicalNameMappingRuleMap.get(objectType);
        return rule == null ? sourceName : rule.getTargetName(sourceName);
    }

    private static ParameterMappingRule addPrefixRule(String description, String prefix) {
        // ADD_PREFIX never reads oldValue, so null is fine there; a null prefix becomes "", which
        // makes the rule return names unchanged and still pass validate.
        return new ParameterMappingRule(description, RuleType.ADD_PREFIX, null, prefix == null ? "" : prefix);
    }

    private static List<TrackedObjectType> getObjectTypesWithMappedNames(Platform platform) {
        // A null platform gives no type rules, but the URL path rule is still created.
        if (platform == null) {
            return List.of();
        }
        return switch (platform) {
            case CPI -> List.of(
                TrackedObjectType.PACKAGE,
                TrackedObjectType.CPI_IFLOW,
                TrackedObjectType.VALUE_MAPPING,
                TrackedObjectType.SCRIPT_COLLECTION,
                TrackedObjectType.CPI_MESSAGE_MAPPING
            );
            case API_MANAGEMENT -> List.of(TrackedObjectType.API_PROXY);
            // Platforms not listed get no type rules.
            default -> List.of();
        };
    }
}
