/*
 * Picks the user name out of a claims map, taking the claim's name from CustomOAuthParameters;
 * callers get null whenever there is no usable value.
 */
package com.garravan.irt.shared.auth.sso;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads values from token claims according to the configured OAuth parameters.
 */
@RequiredArgsConstructor
public class AuthenticationTokenExtractor {

    private final CustomOAuthParameters oAuthParameters;

    /**
     * The value of the configured user name claim, or null when no claim is configured or the
     * claim is missing or blank. For a multi-valued claim, the first non-blank value is used.
     */
    public String determineUsernameIfPresent(Map<String, Object> claims) {
        if (oAuthParameters == null || StringUtils.isBlank(oAuthParameters.getUsernameClaim()) || claims == null) {
            return null;
        }
        Object value = claims.get(oAuthParameters.getUsernameClaim());
        // For a list claim such as [null, " ", "ann"], the null and the blank string are skipped
        // and "ann" is returned.
        if (value instanceof Collection<?> values) {
            return values.stream()
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
        }
        // Any other value is turned into text with String.valueOf, so a numeric claim of 42 yields
        // "42".
        return value != null && StringUtils.isNotBlank(String.valueOf(value)) ? String.valueOf(value) : null;
    }

}
