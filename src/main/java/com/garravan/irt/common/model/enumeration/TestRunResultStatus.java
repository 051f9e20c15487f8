package com.garravan.irt.common.model.enumeration;

/**
 * Lists the outcomes of one message in a test run, from received to not compared.
 */
public enum TestRunResultStatus {
    RECEIVED,
    SUCCESS,
    ERROR,
    UNEXPECTED,
    NOT_RECEIVED,
    NOT_COMPARED
}
