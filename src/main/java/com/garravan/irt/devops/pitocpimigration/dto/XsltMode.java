package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * Where the XSLT that converts a channel comes from.
 */
public enum XsltMode {
    /** Migration templates selected per adapter type and direction. */
    TEMPLATES,
    /** XSLT files uploaded with the request. */
    CUSTOM
}
