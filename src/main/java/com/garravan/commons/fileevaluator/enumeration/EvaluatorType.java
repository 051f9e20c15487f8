/*
 * Selects which evaluator EvaluatorFactory returns; its switch has no default, so a new constant
 * needs a matching case there.
 */
package com.garravan.commons.fileevaluator.enumeration;

/**
 * Kind of expression a tagging rule condition is written in. XPATH applies to XML content only;
 * REGEX is searched in the content read as text.
 */
public enum EvaluatorType {
    XPATH,
    REGEX
}
