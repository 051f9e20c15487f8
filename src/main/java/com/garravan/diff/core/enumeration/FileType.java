/*
 * Stored in DiffReport.fileType to tell which kind of payload a report compares.
 */
package com.garravan.diff.core.enumeration;

/**
 * Payload types that are detected and compared. TEXT and BINARY are also comparison strategies
 * that accept every other type.
 */
public enum FileType {
    TEXT,
    BINARY,
    XML,
    JSON,
    EDIFACT,
    X12,
    TRADACOMS
}
