/*
 * Static precondition checks that throw IllegalArgumentException with the caller's message when a
 * condition fails and return normally otherwise; the private constructor keeps the class from
 * being instantiated.
 */
package com.garravan.commons;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Argument checks that fail with IllegalArgumentException carrying the given message.
 */
public final class Assert {

    private Assert() {
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notEmpty(Collection<?> collection, String message) {
        // CollectionUtils.isEmpty is true for both null and an empty collection, so either one
        // fails the check.
        if (CollectionUtils.isEmpty(collection)) {
            throw new IllegalArgumentException(message);
        }
    }
}
