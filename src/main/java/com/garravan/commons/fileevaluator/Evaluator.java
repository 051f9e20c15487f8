/*
 * Single-method contract, implemented by the method references that EvaluatorFactory returns.
 */
package com.garravan.commons.fileevaluator;

/**
 * Tells whether a file's content satisfies a condition expression.
 */
@FunctionalInterface
public interface Evaluator {

    boolean eval(String expression, byte[] payload);
}
