/*
 * Holds seven strategies, from raw text and bytes to structured JSON, XML and EDI formats.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Comparison strategy for test messages; each strategy compares the file types it is named after
 * (TEXT and BINARY compare any content).
 */
public enum CompareType {
    TEXT,
    BINARY,
    JSON,
    XML,
    EDIFACT,
    X12,
    TRADACOMS
}
