/*
 * Static, stateless helpers that split ";"-separated expression strings into trimmed lists and
 * validate the run step selection settings of a test configuration.
 */
package com.garravan.irt.testing.integrationobject;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the expression strings of test and comparison configurations. Expressions are
 * entered as one string, separated by ";" (the same separator the test run report splits on).
 */
public final class TestConfigurationUtils {

    /**
     * String.split treats this as a regex; ";" has no special meaning there, so it splits
     * literally.
     */
    public static final String EXPRESSIONS_SEPARATOR = ";";

    private TestConfigurationUtils() {
    }

    /**
     * Splits "a; b;;c" into [a, b, c]: trimmed, blank entries dropped. Null or blank gives an
     * empty list.
     */
    public static List<String> splitExpressions(String expressions) {
        if (StringUtils.isBlank(expressions)) {
            // Always a new mutable list, so callers may add to it.
            return new ArrayList<>();
        }
        // Copied into an ArrayList because Stream.toList returns an unmodifiable list. Example:
        // ";x ; ;y" becomes [x, y].
        return new ArrayList<>(Arrays.stream(expressions.split(EXPRESSIONS_SEPARATOR))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .toList());
    }

    /**
     * Each expression identifies the items of one repeated collection (e.g. an XPath of the item
     * and its key), so the rules are the split expressions.
     */
    public static List<String> createCollectionItemIdentificationRules(String collectionItemIdentificationExpressions) {
        // No extra parsing: the rule strings are exactly the split expressions, with the same
        // trimming and dropping of blanks.
        return splitExpressions(collectionItemIdentificationExpressions);
    }

    /**
     * The strategy is required; the run step names of the filter must not be blank.
     */
    public static void validateRunStepsSelectionStrategy(
        RunStepsSelectionStrategy runStepsSelectionStrategy,
        Set<String> runStepsFilter,
        boolean useOnlyFinishingRunSteps
    ) {
        if (runStepsSelectionStrategy == null) {
            throw new ApplicationException("Run steps selection strategy must be set");
        }
        // A null or empty filter passes. useOnlyFinishingRunSteps is only reported in the message,
        // never checked.
        if (runStepsFilter != null && runStepsFilter.stream().anyMatch(StringUtils::isBlank)) {
            throw new ApplicationException(String.format(
                "Run steps filter contains a blank run step name (strategy %s, use only finishing run steps: %s)",
                runStepsSelectionStrategy,
                useOnlyFinishingRunSteps
            ));
        }
    }
}
