/*
 * Single-constant enum, so a field of this type holds either this value or null.
 */
package com.garravan.irt.common.dto.ide;

/**
 * Where an XSLT mapping of the IDE is processed.
 */
public enum XsltProcessingMode {
    GARRAVAN_TOOL
}
