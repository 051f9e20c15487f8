/*
 * Functional interface for an action that has side effects on one value, usable as a lambda
 * target.
 */
package com.garravan.commons;

/**
 * Action applied to a value, with no result.
 */
@FunctionalInterface
public interface Callback<T> {

    void apply(T value);
}
