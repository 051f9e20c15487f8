/*
 * Builds one text condition from blocks of atomic conditions, each atomic condition rendered by
 * the injected RoutingRuleToStringConverter. Conditions inside a block are joined with " and " and
 * blocks are joined with " or ". A block with several conditions is put in parentheses when more
 * than one block exists. If the prefix mappings include "ns", every "ns:" in the result then
 * becomes "nsx:".
 */
package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;

import java.util.List;
import java.util.Optional;

public class ConditionExtractor {

    private final RoutingRuleToStringConverter ruleConverter;

    public ConditionExtractor(RoutingRuleToStringConverter ruleConverter) {
        this.ruleConverter = ruleConverter;
    }

    /**
     * A null condition gives ""; an empty block list also ends as "" through the empty Optional.
     */
    public String extractConditionOrGetEmptyString(Condition condition, List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        if (condition == null) {
            return "";
        }

        return extractCondition(condition.getAtomicConditionBlock(), prefixNamespaceMappings).orElse("");
    }

    /**
     * Example: blocks [[a,b],[c]] give "(a and b) or c", while the single block [a,b] gives "a and
     * b". Only an empty list returns empty; if every block is empty the result is Optional.of("").
     */
    public Optional<String> extractCondition(List<AtomicConditionBlock> conditions, List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        if (conditions.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder conditionBuilder = new StringBuilder();

        // Each block before the last is appended with a trailing " or "; an empty block appends
        // nothing and is skipped.
        for (int i = 0; i < conditions.size() - 1; i++) {
            AtomicConditionBlock currentBlock = conditions.get(i);
            boolean addParenthesisToCurrentBlock = currentBlock.getAtomicCondition().size() > 1;
            handleAndBlocks(currentBlock.getAtomicCondition()).ifPresent((conditionAsString) -> {
                if (addParenthesisToCurrentBlock) {
                    conditionBuilder.append("(");
                }
                conditionBuilder.append(conditionAsString);
                if (addParenthesisToCurrentBlock) {
                    conditionBuilder.append(")");
                }

                conditionBuilder.append(" or ");
            });
        }

        AtomicConditionBlock lastBlock = conditions.get(conditions.size() - 1);

        // A lone block gets no parentheses because no " or " surrounds it.
        boolean addParenthesisForLastBlock = lastBlock.getAtomicCondition().size() > 1 && conditions.size() > 1;

        if (addParenthesisForLastBlock) {
            conditionBuilder.append("(");
        }

        Optional<String> lastBlockCondition = handleAndBlocks(lastBlock.getAtomicCondition());
        if (lastBlockCondition.isPresent()) {
            conditionBuilder.append(lastBlockCondition.get());
        } else if (conditionBuilder.length() > 0) {
            conditionBuilder.setLength(conditionBuilder.length() - " or ".length());
        }

        if (addParenthesisForLastBlock) {
            conditionBuilder.append(")");
        }

        String condition = conditionBuilder.toString();
        // Only whether an "ns" prefix exists matters, so the loop stops at the first match;
        // replace changes every occurrence of "ns:".
        for (PrefixNamespaceMapping prefixNamespaceMapping : prefixNamespaceMappings) {
            if ("ns".equals(prefixNamespaceMapping.getPrefix())) {
                condition = condition.replace("ns:", "nsx:");
                break;
            }
        }

        return Optional.of(condition);

    }

    /**
     * Returns empty for an empty list, otherwise the converted conditions joined by " and ", e.g.
     * [x,y,z] gives "x and y and z".
     */
    private Optional<String> handleAndBlocks(List<AtomicCondition> atomicConditions) {
        if (atomicConditions.isEmpty()) {
            return Optional.empty();
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < atomicConditions.size() - 1; i++) {
            AtomicCondition c = atomicConditions.get(i);
            result.append(ruleConverter.convert(c)).append(" and ");
        }

        AtomicCondition lastCondition = atomicConditions.get(atomicConditions.size() - 1);
        result.append(ruleConverter.convert(lastCondition));

        return Optional.of(result.toString());
    }
}
