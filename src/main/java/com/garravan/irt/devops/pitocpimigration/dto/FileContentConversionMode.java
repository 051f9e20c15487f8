package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * How the file content conversion of a PI file channel is carried over to CPI.
 */
public enum FileContentConversionMode {
    /** A generated Groovy converter script. */
    GARRAVAN_CONVERTER,
    /** The CPI standard CSV to XML / XML to CSV converters. */
    CPI_CONVERTER
}
