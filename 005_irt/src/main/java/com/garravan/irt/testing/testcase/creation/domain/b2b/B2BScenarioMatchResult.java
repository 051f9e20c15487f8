/*
 * Pairs the match verdict with the validator's mismatch messages.
 */
package com.garravan.irt.testing.testcase.creation.domain.b2b;

import java.util.List;

public record B2BScenarioMatchResult(boolean matches, List<String> validationErrors) {
}
