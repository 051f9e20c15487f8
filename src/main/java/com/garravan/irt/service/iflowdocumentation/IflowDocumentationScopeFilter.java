/*
 * Decides whether an iFlow, given by package name and iFlow name, belongs in the documentation
 * scope set by an agent's additional data. hasActiveFilters is the gate: when neither pattern list
 * holds a non-blank entry, every iFlow is in scope. Otherwise the package name and the iFlow name
 * are each checked against their own list by matchesAny. A list with no usable pattern accepts
 * everything, and each pattern is turned into a case-insensitive regex by toRegex.
 */
package com.garravan.irt.service.iflowdocumentation;

import com.garravan.irt.common.model.Agent;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Decides whether an iFlow is in the scope of AI documentation of its agent. The agent may restrict
 * the scope by package name patterns and by iFlow name patterns ('*' matches any characters,
 * case-insensitive). An empty pattern list does not restrict; both restrictions must hold.
 */
public final class IflowDocumentationScopeFilter {

    private IflowDocumentationScopeFilter() {
    }

    public static boolean hasActiveFilters(Agent.AdditionalData additionalData) {
        return additionalData != null
            && (hasPatterns(additionalData.getIFlowDocumentationPackageFilters())
            || hasPatterns(additionalData.getIFlowDocumentationIFlowFilters()));
    }

    /**
     * Both lists must accept their value, so a package filter alone still lets every iFlow name in
     * that package through.
     */
    public static boolean isInScope(String packageName, String iflowName, Agent.AdditionalData additionalData) {
        if (!hasActiveFilters(additionalData)) {
            return true;
        }
        return matchesAny(packageName, additionalData.getIFlowDocumentationPackageFilters())
            && matchesAny(iflowName, additionalData.getIFlowDocumentationIFlowFilters());
    }

    private static boolean hasPatterns(List<String> patterns) {
        return CollectionUtils.isNotEmpty(patterns) && patterns.stream().anyMatch(StringUtils::isNotBlank);
    }

    /**
     * A null value is rejected only when the list has a real pattern. Blank entries are skipped,
     * and the others are trimmed, so " Order* " acts as "Order*".
     */
    private static boolean matchesAny(String value, List<String> patterns) {
        if (!hasPatterns(patterns)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (StringUtils.isNotBlank(pattern) && toRegex(pattern.trim()).matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Literal parts are quoted and joined by ".*", and the whole name must match. For example,
     * "Order*" splits into ["Order", ""] and matches "ORDERcreate". A lone "*" matches anything.
     * Pattern.quote never returns an empty string, so the isEmpty check still puts the ".*" in
     * when the first part is empty.
     */
    private static Pattern toRegex(String wildcardPattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : wildcardPattern.split("\\*", -1)) {
            if (!regex.isEmpty()) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
