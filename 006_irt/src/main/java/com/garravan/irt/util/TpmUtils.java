/*
 * Static helpers for B2B scenarios: they split a pipe-joined source string into its
 * scenario-details id and transaction id, check an agent's B2B flag, and rewrite names into
 * underscore-safe or CIF-prefixed forms.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;

public class TpmUtils {

    private static final String B2B_DELIMITER = "|";

    public static String extractB2bScenarioDetailsIdFromSource(String compositeB2bScenarioId) {
        return splitSource(compositeB2bScenarioId)[0];
    }

    public static String extractTransactionIdFromSource(String compositeB2bScenarioId) {
        return splitSource(compositeB2bScenarioId)[1];
    }

    private static String[] splitSource(String compositeB2bScenarioId) {
        if (compositeB2bScenarioId == null || !compositeB2bScenarioId.contains(B2B_DELIMITER)) {
            throw new IllegalStateException("Invalid B2B Scenario source format: " + compositeB2bScenarioId);
        }
        // The limit of 2 splits only at the first pipe, so "s1|t1|x" yields "s1" and "t1|x"; with
        // the guard above the array always has two elements, so index 1 exists.
        return compositeB2bScenarioId.split("\\|", 2);
    }

    public static void validateEnableB2bFunctions(Agent agent) {
        if (!agent.getDeserializedAdditionalData().isEnableB2bFunctions()) {
            throw new IllegalArgumentException("'Create/Manage Functions' are disabled for the agent");
        }
    }

    public static String makeAlphanumericWithUnderscore(String string) {
        // Letters, digits, hyphens and dots are kept and any other character becomes an
        // underscore, so "a b/c.d" becomes "a_b_c.d".
        return string.replaceAll("[^a-zA-Z0-9-.]", "_");
    }


    /**
     * Replaces a leading "MAG" prefix with "CIF"; any other name gets the "CIF:" prefix.
     */
    public static String changeB2BScenarioNameIfNeeds(String b2bScenarioName) {
        if (b2bScenarioName.startsWith("MAG")) {
            return b2bScenarioName.replaceFirst("MAG", "CIF");
        } else {
            return "CIF:%s".formatted(b2bScenarioName);
        }
    }
}
