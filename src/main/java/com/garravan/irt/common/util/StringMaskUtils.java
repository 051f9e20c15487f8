/*
 * Turns a secret into a fixed "****" prefix plus at most its last four characters, so a log line
 * can tell values apart without showing them.
 */
package com.garravan.irt.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Masks secrets (tokens, passwords) before they are written to logs.
 */
public final class StringMaskUtils {

    private static final int VISIBLE_ENDING_LENGTH = 4;
    private static final String MASK = "****";

    private StringMaskUtils() {
    }

    /**
     * Keeps only the last four characters, e.g. "****9f3a"; values of four characters or less are
     * masked completely, and null stays null.
     */
    public static String getMaskedStringEnding(String value) {
        if (value == null) {
            return null;
        }
        // Exactly four characters also gives only "****"; showing them would reveal the whole
        // secret.
        if (value.length() <= VISIBLE_ENDING_LENGTH) {
            return MASK;
        }
        // The mask is always four characters, whatever the input length; a 12-character token
        // gives an 8-character result.
        return MASK + StringUtils.right(value, VISIBLE_ENDING_LENGTH);
    }

}
