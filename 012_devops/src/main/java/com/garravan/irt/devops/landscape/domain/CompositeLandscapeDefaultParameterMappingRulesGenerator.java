/*
 * Builds the default parameter mapping rules for a composite landscape, one rule set per step of
 * an ordered environment chain. The public method walks consecutive environment pairs and picks
 * the source according to the transport workflow. It starts each step from the platform's default
 * rules and hands it to updateDefaultRuleIfNeeds. That method either keeps the defaults or
 * switches every technical name, displayed name, URL path and, on CPI, PID rule to adding,
 * replacing or removing a prefix built from the target's system description. Each finished step is
 * kept as the previous step's rules, because replace and remove copy their old value from it.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import static com.garravan.irt.common.model.devops.parametermappingrules.RuleType.ADD_PREFIX;
import static com.garravan.irt.common.model.devops.parametermappingrules.RuleType.REMOVE_PREFIX;
import static com.garravan.irt.common.model.devops.parametermappingrules.RuleType.REPLACE_PREFIX;

@DomainService
@Slf4j
public class CompositeLandscapeDefaultParameterMappingRulesGenerator {

    /**
     * Returns environments.size() - 1 rule sets in chain order, so an empty or one-element list
     * yields an empty result. For LOCKED_VERSION every step starts from the first environment, so
     * [DEV, QAS, PRD] gives DEV→QAS and DEV→PRD, while other workflows give DEV→QAS and QAS→PRD.
     */
    public List<DefaultParameterMappingRules> generateDefaultParameterMappingRules(List<Environment> environments,
                                                                                   Platform platform,
                                                                                   TransportWorkflow transportWorkflow) {
        log.debug("#generateDefaultParameterMappingRules: environments={}, platform={}, transportWorkflow={}", environments, platform, transportWorkflow);
        // System ids that were a target in an earlier step; only the non-LATEST_VERSION branch
        // reads it, to prefix a step whose target system was already targeted earlier in the
        // chain.
        final Set<String> processedTargetSystemIds = new HashSet<>();

        List<DefaultParameterMappingRules> defaultParameterMappingRulesForCompositeLandscape = new ArrayList<>();
        // Null only while step 0 runs. previousSourceEnvironment is non-null exactly from step 1
        // on, so the replace and remove helpers, which are reached only when it is non-null,
        // always get a filled rule set here.
        DefaultParameterMappingRules mappingRulesFromPreviousLandscape = null;

        for (int environmentIndex = 0; environmentIndex < environments.size() - 1; environmentIndex++) {
            Environment sourceEnvironment = transportWorkflow == TransportWorkflow.LOCKED_VERSION
                    ? environments.get(0)
                    : environments.get(environmentIndex);

            Environment targetEnvironment = environments.get(environmentIndex + 1);
            String targetEnvironmentSystemDescription = targetEnvironment.getSystemDescription();
            // A new rule set is requested from the factory for each step and then edited in place
            // by updateDefaultRuleIfNeeds.
            DefaultParameterMappingRules mappingRulesForCurrentLandscape = new DefaultParameterMappingRules(
                    platform,
                    true,
                    ParameterMappingRules.createDefaultParameterMappingRules(platform, null, true)
            );
            // Checked before the current target is added at the end of the loop, so it is true
            // only when an earlier step had the same target system id; locked [DEV, QAS, QAS]
            // gives false for step 0 and true for step 1.
            boolean currentTargetSystemWasAlreadyTheTargetBefore = processedTargetSystemIds.contains(targetEnvironment.getSystemId());
            // A step is idempotent when source and target share a system id, such as two
            // environments on the same DEV system.
            boolean currentLandscapeIsIdempotent = sourceEnvironment.getSystemId().equals(targetEnvironment.getSystemId());
            // The environment just before the current one in the list, whatever the workflow;
            // under LATEST_VERSION it is the previous step's source, so comparing it with the
            // current source tells whether the previous step stayed on one system.
            Environment previousSourceEnvironment = environmentIndex > 0 ? environments.get(environmentIndex - 1) : null;

            updateDefaultRuleIfNeeds(
                    sourceEnvironment,
                    previousSourceEnvironment,
                    platform,
                    transportWorkflow,
                    targetEnvironmentSystemDescription,
                    mappingRulesForCurrentLandscape,
                    mappingRulesFromPreviousLandscape,
                    currentLandscapeIsIdempotent,
                    currentTargetSystemWasAlreadyTheTargetBefore
            );

            processedTargetSystemIds.add(targetEnvironment.getSystemId());
            defaultParameterMappingRulesForCompositeLandscape.add(mappingRulesForCurrentLandscape);
            // The object stored here is the one just edited in place, so the next step reads the
            // prefixes this step applied, not the factory defaults.
            mappingRulesFromPreviousLandscape = mappingRulesForCurrentLandscape;
        }

        return defaultParameterMappingRulesForCompositeLandscape;
    }

    /**
     * Mutates mappingRulesForCurrentLandscape in place and leaves the factory defaults untouched
     * when no case matches, e.g. a LATEST_VERSION step between two different systems whose
     * previous step was also between different systems.
     */
    private void updateDefaultRuleIfNeeds(Environment sourceEnvironment,
                                          Environment previousSourceEnvironment,
                                          Platform platform,
                                          TransportWorkflow transportWorkflow,
                                          String targetEnvironmentSystemDescription,
                                          DefaultParameterMappingRules mappingRulesForCurrentLandscape,
                                          DefaultParameterMappingRules mappingRulesFromPreviousLandscape,
                                          boolean currentLandscapeIsIdempotent,
                                          boolean currentTargetSystemWasAlreadyTheTargetBefore) {
        // Under LATEST_VERSION the decision depends on whether this step and the previous one stay
        // on one system; every other workflow value falls to the else branch.
        if (transportWorkflow == TransportWorkflow.LATEST_VERSION) {
            if (currentLandscapeIsIdempotent) {
                if (previousSourceEnvironment != null && previousSourceEnvironment.getSystemId().equals(sourceEnvironment.getSystemId())) {
                    // consider case [DEV, DEV, DEV]
                    // current landscape is idempotent and previous landscape is idempotent too (not the first one)
                    changeRuleToReplacePrefixForNonFirstIdempotentLandscapeInTheChain(
                            mappingRulesForCurrentLandscape,
                            mappingRulesFromPreviousLandscape,
                            targetEnvironmentSystemDescription,
                            platform
                    );
                } else {
                    // consider case [DEV, DEV]
                    // current landscape is idempotent and previous landscape is not idempotent as it doesn't exist, we have DEV and not DEV, DEV
                    changeRuleToAddPrefix(
                            mappingRulesForCurrentLandscape,
                            targetEnvironmentSystemDescription,
                            platform
                    );
                }
            } else {
                // Same test as in the idempotent branch: the previous step went from
                // environments[i-1] to the current source, so equal ids mean it stayed on one
                // system and left a prefix that this step's remove rules name as their old value.
                boolean previousLandscapeIsIdempotent = previousSourceEnvironment != null && previousSourceEnvironment.getSystemId().equals(sourceEnvironment.getSystemId());
                if (previousLandscapeIsIdempotent) {
                    // consider case [DEV, DEV, QAS]
                    // current landscape is not idempotent and previous one was idempotent
                    changeRuleToRemovePrefixForTheFirstIdempotentLandscapeInTheChain(
                            mappingRulesForCurrentLandscape,
                            mappingRulesFromPreviousLandscape,
                            platform
                    );
                }
            }
        } else {
            // Outside LATEST_VERSION a prefix is added when source and target are one system or
            // when the target was already a target earlier. In locked [DEV, QAS, QAS], for
            // instance, the second DEV→QAS step gets the third environment's description as
            // prefix.
            if (currentLandscapeIsIdempotent || currentTargetSystemWasAlreadyTheTargetBefore) {
                changeRuleToAddPrefix(
                        mappingRulesForCurrentLandscape,
                        targetEnvironmentSystemDescription,
                        platform
                );
            }
        }
    }

    /**
     * Sets every rule to ADD_PREFIX with the target's description as prefix. With description QA,
     * a PACKAGE technical name gets QA and other types QA_, displayed names get 'QA ' or 'QA - ',
     * the URL path gets /QA and, on CPI only, the PID gets QA_. Old values stay as the factory set
     * them.
     */
    private void changeRuleToAddPrefix(DefaultParameterMappingRules mappingRulesForCurrentLandscape,
                                       String targetEnvironmentSystemDescription,
                                       Platform platform) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach((trackedObjectType, ruleFromCurrentLandscape) -> {
            ruleFromCurrentLandscape.setRuleType(ADD_PREFIX);
            ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultTechnicalNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
        });
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach((trackedObjectType, ruleFromCurrentLandscape) -> {
            ruleFromCurrentLandscape.setRuleType(ADD_PREFIX);
            ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultDisplayedNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
        });
        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();

        urlPathMappingRuleFromCurrentLandscape.setRuleType(ADD_PREFIX);
        urlPathMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultUrlPathMapping(targetEnvironmentSystemDescription));

        if (Platform.CPI == platform) {
            ParameterMappingRule pidMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getPidNameMappingRule();
            pidMappingRuleFromCurrentLandscape.setRuleType(ADD_PREFIX);
            pidMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultPidMapping(targetEnvironmentSystemDescription));
        }
    }

    /**
     * Turns every rule into REPLACE_PREFIX: the old value is the new value the previous step ended
     * with, and the new value is the prefix for this target. A chain of three environments on one
     * system with descriptions D1, D2, D3 gets D2_ added in step 0, then step 1 replaces D2_ with
     * D3_ for non-package technical names.
     */
    private void changeRuleToReplacePrefixForNonFirstIdempotentLandscapeInTheChain(DefaultParameterMappingRules mappingRulesForCurrentLandscape,
                                                                                   DefaultParameterMappingRules mappingRulesFromPreviousLandscape,
                                                                                   String targetEnvironmentSystemDescription,
                                                                                   Platform platform) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach((trackedObjectType, ruleFromCurrentLandscape) -> {
            // Looked up by the same tracked type. A type missing from the previous step's map
            // gives null here and the next line throws a NullPointerException, so both maps need
            // the same keys; both come from the same factory call with the same arguments.
            ParameterMappingRule ruleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().get(trackedObjectType);

            ruleFromCurrentLandscape.setRuleType(REPLACE_PREFIX);
            ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
            ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultTechnicalNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
        });
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach((trackedObjectType, ruleFromCurrentLandscape) -> {
            ParameterMappingRule ruleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().get(trackedObjectType);

            ruleFromCurrentLandscape.setRuleType(REPLACE_PREFIX);
            ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
            ruleFromCurrentLandscape.setNewValue(buildPrefixForDefaultDisplayedNameMapping(targetEnvironmentSystemDescription, trackedObjectType));
        });
        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        ParameterMappingRule urlPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getUrlPathMappingRule();

        urlPathMappingRuleFromCurrentLandscape.setRuleType(REPLACE_PREFIX);
        urlPathMappingRuleFromCurrentLandscape.setOldValue(urlPathMappingRuleFromPreviousLandscape.getNewValue());
        urlPathMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultUrlPathMapping(targetEnvironmentSystemDescription));

        // PID rules are touched only on CPI, as in changeRuleToAddPrefix, so on CPI the previous
        // step's PID rule already holds the prefix being replaced.
        if (Platform.CPI == platform) {
            ParameterMappingRule pidMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getPidNameMappingRule();
            ParameterMappingRule pidPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getPidNameMappingRule();

            pidMappingRuleFromCurrentLandscape.setRuleType(REPLACE_PREFIX);
            pidMappingRuleFromCurrentLandscape.setOldValue(pidPathMappingRuleFromPreviousLandscape.getNewValue());
            pidMappingRuleFromCurrentLandscape.setNewValue(buildPrefixForDefaultPidMapping(targetEnvironmentSystemDescription));
        }
    }

    /**
     * Used for the first step that leaves a run on one system, e.g. [DEV, DEV, QAS]: every rule
     * becomes REMOVE_PREFIX, with the previous step's new value, say D2_, as its old value. The
     * new value is not touched and keeps what the factory put there.
     */
    private void changeRuleToRemovePrefixForTheFirstIdempotentLandscapeInTheChain(DefaultParameterMappingRules mappingRulesForCurrentLandscape,
                                                                                  DefaultParameterMappingRules mappingRulesFromPreviousLandscape,
                                                                                  Platform platform) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach((trackedObjectType, ruleFromCurrentLandscape) -> {
            ParameterMappingRule ruleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().get(trackedObjectType);

            ruleFromCurrentLandscape.setRuleType(REMOVE_PREFIX);
            ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
        });
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach((trackedObjectType, ruleFromCurrentLandscape) -> {
            ParameterMappingRule ruleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().get(trackedObjectType);

            ruleFromCurrentLandscape.setRuleType(REMOVE_PREFIX);
            ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
        });
        // The URL path rule is a single rule rather than a per-type map, so it is handled
        // separately; its old value becomes the /description path the previous step used.
        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        ParameterMappingRule urlPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getUrlPathMappingRule();

        urlPathMappingRuleFromCurrentLandscape.setRuleType(REMOVE_PREFIX);
        urlPathMappingRuleFromCurrentLandscape.setOldValue(urlPathMappingRuleFromPreviousLandscape.getNewValue());

        // On other platforms the PID rule keeps its factory settings, as the add and replace
        // helpers also skip it there.
        if (Platform.CPI == platform) {
            ParameterMappingRule pidPathMappingRuleFromCurrentLandscape = mappingRulesForCurrentLandscape.getRules().getPidNameMappingRule();
            ParameterMappingRule pidPathMappingRuleFromPreviousLandscape = mappingRulesFromPreviousLandscape.getRules().getPidNameMappingRule();

            pidPathMappingRuleFromCurrentLandscape.setRuleType(REMOVE_PREFIX);
            pidPathMappingRuleFromCurrentLandscape.setOldValue(pidPathMappingRuleFromPreviousLandscape.getNewValue());
        }
    }

    /**
     * PACKAGE technical names take the description with no separator, while other tracked types
     * add an underscore: QA versus QA_.
     */
    private String buildPrefixForDefaultTechnicalNameMapping(String targetEnvironmentSystemDescription, TrackedObjectType trackedObjectType) {
        return trackedObjectType.equals(TrackedObjectType.PACKAGE) ? targetEnvironmentSystemDescription : (targetEnvironmentSystemDescription + "_");
    }

    /**
     * Displayed names are separated by a space for PACKAGE and by space, dash, space for other
     * types: 'QA ' versus 'QA - '.
     */
    private String buildPrefixForDefaultDisplayedNameMapping(String targetEnvironmentSystemDescription, TrackedObjectType trackedObjectType) {
        return trackedObjectType.equals(TrackedObjectType.PACKAGE) ? (targetEnvironmentSystemDescription + " ") : (targetEnvironmentSystemDescription + " - ");
    }

    /**
     * URL path prefix is a leading slash plus the description, e.g. /QA.
     */
    private String buildPrefixForDefaultUrlPathMapping(String targetEnvironmentSystemDescription) {
        return "/" + targetEnvironmentSystemDescription;
    }

    private String buildPrefixForDefaultQueueNameMapping(String targetEnvironmentSystemDescription) {
        return targetEnvironmentSystemDescription + "_";
    }

    /**
     * PID prefix is the description followed by an underscore, e.g. QA_.
     */
    private String buildPrefixForDefaultPidMapping(String targetEnvironmentSystemDescription) {
        return targetEnvironmentSystemDescription + "_";
    }
}
