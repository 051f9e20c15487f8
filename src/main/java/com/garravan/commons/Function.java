package com.garravan.commons;

/**
 * Maps an argument to a result. It is a java.util.function.Function, so it can be passed wherever
 * one is expected.
 */
@FunctionalInterface
public interface Function<T, R> extends java.util.function.Function<T, R> {
}
