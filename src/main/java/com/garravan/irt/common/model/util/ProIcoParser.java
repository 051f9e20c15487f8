/*
 * Turns an ICO condition tree into one line of text. parseCondition walks the blocks and their
 * atomic conditions, parseAtomicCondition builds each one from its two extractors and its operator
 * code, and the helpers map null parts to empty strings so "null" never shows up in the output.
 * The class is stateless and cannot be instantiated.
 */
package com.garravan.irt.common.model.util;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.Extractor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders parts of PI/PO integrated configurations (ICO) as readable text.
 */
public final class ProIcoParser {

    private ProIcoParser() {
    }

    /**
     * Blocks are joined with " OR ", the atomic conditions of a block with " AND "; a block of
     * several conditions is put in parentheses when there are other blocks. Each atomic condition
     * reads "left operator right", e.g. "SenderService = BS_SHOP". A null condition gives "".
     */
    public static String parseCondition(Condition condition) {
        if (condition == null) {
            return "";
        }
        List<AtomicConditionBlock> blocks = condition.getAtomicConditionBlock();
        List<String> renderedBlocks = new ArrayList<>();
        for (AtomicConditionBlock block : blocks) {
            List<String> renderedConditions = new ArrayList<>();
            for (AtomicCondition atomicCondition : block.getAtomicCondition()) {
                renderedConditions.add(parseAtomicCondition(atomicCondition));
            }
            // A block with no conditions is skipped, so it adds no empty entry and no dangling "
            // OR ".
            if (renderedConditions.isEmpty()) {
                continue;
            }
            String renderedBlock = String.join(" AND ", renderedConditions);
            // Example: blocks [A, B] and [C] give "(A AND B) OR C". A single block never gets
            // parentheses. The count includes empty blocks, so [A, B] plus one empty block still
            // gives "(A AND B)".
            if (renderedConditions.size() > 1 && blocks.size() > 1) {
                renderedBlock = "(" + renderedBlock + ")";
            }
            renderedBlocks.add(renderedBlock);
        }
        return String.join(" OR ", renderedBlocks);
    }

    private static String parseAtomicCondition(AtomicCondition atomicCondition) {
        String left = parseExtractor(atomicCondition.getLeftExtractor());
        String right = parseExtractor(atomicCondition.getRightExtractor());
        String operator = parseOperator(atomicCondition.getOperator());
        // With no right side (e.g. an EX existence check) the text is "left operator", such as
        // "SenderService EX", with no trailing space.
        return StringUtils.isEmpty(right) ? String.format("%s %s", left, operator) : String.format("%s %s %s", left, operator, right);
    }

    /**
     * A context object is shown by its name (with its namespace, when there is one); any other
     * extractor by its value.
     */
    private static String parseExtractor(Extractor extractor) {
        if (extractor == null) {
            return "";
        }
        // A context object name wins over the value; the value is used only when the name is
        // blank.
        if (StringUtils.isNotBlank(extractor.getContextObjectName())) {
            return StringUtils.isNotBlank(extractor.getContextObjectNamespace())
                ? String.format("%s (%s)", extractor.getContextObjectName(), extractor.getContextObjectNamespace())
                : extractor.getContextObjectName();
        }
        return StringUtils.defaultString(extractor.getValue());
    }

    private static String parseOperator(String operator) {
        if (operator == null) {
            return "";
        }
        // Known codes become symbols; any other code, EX included, is shown as it is.
        return switch (operator) {
            case "EQ" -> "=";
            case "NE" -> "≠";
            case "CP" -> "≈";
            case "NP" -> "≉";
            case "EX" -> "EX";
            default -> operator;
        };
    }
}
