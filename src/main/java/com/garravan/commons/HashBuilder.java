/*
 * Accumulates strings into one SHA-256 digest. init creates a builder with its own MessageDigest.
 * Each append feeds the separator (except before the first value) and then the value's UTF-8
 * bytes. build returns the lowercase hex of the digest. The instance holds mutable state, so one
 * builder serves one hash.
 */
package com.garravan.commons;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a SHA-256 hex hash over a sequence of values. The order of the appended values matters,
 * and a separator is hashed between them, so ("ab", "c") and ("a", "bc") give different hashes.
 * A null value is hashed as an empty string.
 */
public final class HashBuilder {

    private static final byte VALUE_SEPARATOR = 0x1F;

    private final MessageDigest digest;
    /**
     * Becomes false after the first append, so the separator goes only between values:
     * append("a").append("b") hashes a, separator, b.
     */
    private boolean empty = true;

    private HashBuilder() {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }

    public static HashBuilder init() {
        return new HashBuilder();
    }

    public HashBuilder append(String value) {
        if (!empty) {
            digest.update(VALUE_SEPARATOR);
        }
        digest.update(StringUtils.defaultString(value).getBytes(StandardCharsets.UTF_8));
        empty = false;
        return this;
    }

    public String build() {
        // MessageDigest.digest() finishes and resets the digest; the 32-byte SHA-256 result
        // becomes 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }
}
