/*
 * Static helper that maps a sap application id to an order number: blank input gives the default,
 * input over the length limit fails, and any other value is returned unchanged.
 */
package com.garravan.irt.testing.testcase.message;

import com.garravan.irt.common.exception.ApplicationException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ExternalBaselineOrderNumberResolver {

    public static final int MAX_LENGTH = 50;

    /**
     * Default order number {@value}, returned when {@code sapApplicationId} is blank.
     */
    public static final String DEFAULT_ORDER_NUMBER = "1";

    public static String resolveFromSapApplicationId(String sapApplicationId) {
        if (StringUtils.isBlank(sapApplicationId)) {
            return DEFAULT_ORDER_NUMBER;
        }
        // For example, a 51-character id throws, while a 50-character id is returned as is.
        if (sapApplicationId.length() > MAX_LENGTH) {
            throw new ApplicationException("SapApplicationId length " + sapApplicationId.length()
                + " exceeds maximum of " + MAX_LENGTH);
        }
        return sapApplicationId;
    }
}
