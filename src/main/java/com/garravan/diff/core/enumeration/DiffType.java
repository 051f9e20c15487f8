/*
 * Recorded per line in DiffLine.diffType.
 */
package com.garravan.diff.core.enumeration;

/**
 * Kind of a difference line. NONE marks an unchanged line kept for context.
 */
public enum DiffType {
    ADDED,
    DELETED,
    CHANGED,
    NONE
}
