/*
 * Holds transport criteria and decides which one, if any, governs an object. checkIfObjectMatches
 * first keeps the criteria whose object types cover the object, then walks them in three fixed
 * passes by criteria type. The first deciding criterion returns a CheckResult that names the type,
 * the match and the pattern text.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Landscape rules that keep objects out of transports. Each criterion applies to some object types
 * (all when none are listed) and matches object names by a regular expression:
 * <ul>
 *     <li>COMMON: a matching object is denied;</li>
 *     <li>ALLOW_IF_MATCHES: only matching objects of the listed types may be transported;</li>
 *     <li>DENY_IF_OBJECT_EXISTS: a matching object is denied when it already exists on the target.</li>
 * </ul>
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportDenyingRules implements Serializable {

    /**
     * Builder.Default makes builder-made instances start with an empty list instead of null.
     */
    @Builder.Default
    private List<Criteria> criteria = new ArrayList<>();

    /**
     * COMMON criteria are checked first, then ALLOW_IF_MATCHES (all allow criteria of the object's
     * type together), then DENY_IF_OBJECT_EXISTS. An object no criterion applies to gives a result
     * without criteria type.
     */
    public CheckResult checkIfObjectMatches(TrackedObject trackedObject) {
        // Null criteria are skipped, and criteria for other types drop out here, so the later
        // passes see only applicable ones.
        List<Criteria> applicableCriteria = new ArrayList<>();
        if (criteria != null) {
            for (Criteria currentCriteria : criteria) {
                if (currentCriteria != null && currentCriteria.appliesTo(trackedObject.getObjectType())) {
                    applicableCriteria.add(currentCriteria);
                }
            }
        }
        // A matching COMMON criterion ends the check before any allow rule is looked at. With
        // COMMON "TMP_.*", "TMP_X" gives (COMMON, true, "TMP_.*").
        for (Criteria currentCriteria : applicableCriteria) {
            if (CriteriaType.COMMON.equals(currentCriteria.getCriteriaType()) && currentCriteria.matches(trackedObject.getName())) {
                return new CheckResult(CriteriaType.COMMON, true, currentCriteria.getNamePattern());
            }
        }
        // Collects the patterns of applicable allow criteria that did not match, for the message.
        List<String> allowPatterns = new ArrayList<>();
        for (Criteria currentCriteria : applicableCriteria) {
            if (CriteriaType.ALLOW_IF_MATCHES.equals(currentCriteria.getCriteriaType())) {
                // The first matching allow criterion decides; later ones are not checked.
                if (currentCriteria.matches(trackedObject.getName())) {
                    return new CheckResult(CriteriaType.ALLOW_IF_MATCHES, true, currentCriteria.getNamePattern());
                }
                allowPatterns.add(currentCriteria.getNamePattern());
            }
        }
        // When allow criteria apply but none matched, the object is refused with the list text,
        // e.g. "[IF_.*, VM_.*]". DENY_IF_OBJECT_EXISTS is then never reached.
        if (!allowPatterns.isEmpty()) {
            return new CheckResult(CriteriaType.ALLOW_IF_MATCHES, false, allowPatterns.toString());
        }
        // Reached only when no allow criterion applies; true reports a name match only, and this
        // method does not look at the target system.
        for (Criteria currentCriteria : applicableCriteria) {
            if (CriteriaType.DENY_IF_OBJECT_EXISTS.equals(currentCriteria.getCriteriaType()) && currentCriteria.matches(trackedObject.getName())) {
                return new CheckResult(CriteriaType.DENY_IF_OBJECT_EXISTS, true, currentCriteria.getNamePattern());
            }
        }
        // No applicable criterion decided, e.g. a type that no criterion lists, so the criteria
        // type and rule are null.
        return new CheckResult(null, false, null);
    }

    public enum CriteriaType {
        COMMON,
        ALLOW_IF_MATCHES,
        DENY_IF_OBJECT_EXISTS
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class Criteria implements Serializable {

        private CriteriaType criteriaType;

        /**
         * Object types the criterion applies to; empty or null means all types.
         */
        private List<TrackedObjectType> objectTypes;

        /**
         * Regular expression the whole object name must match; blank matches every name.
         */
        private String namePattern;

        /**
         * A null or empty type list applies to every type, including a null type.
         */
        boolean appliesTo(TrackedObjectType objectType) {
            return objectTypes == null || objectTypes.isEmpty() || objectTypes.contains(objectType);
        }

        boolean matches(String objectName) {
            // A blank pattern accepts every name, even null.
            if (namePattern == null || namePattern.isBlank()) {
                return true;
            }
            // Compiled on each call and matched against the whole name; an invalid pattern throws
            // PatternSyntaxException, and a null name fails.
            return objectName != null && Pattern.compile(namePattern).matcher(objectName).matches();
        }
    }

    /**
     * Outcome of a check: the type of the deciding criterion (null when none applies), whether
     * the object matched it, and the rule text for messages.
     */
    @Getter
    @AllArgsConstructor
    @ToString
    public static class CheckResult {

        /**
         * Null when no criterion decided.
         */
        private final CriteriaType criteriaType;
        private final boolean matches;
        private final String matchedRule;
    }
}
