/*
 * Each constant carries a readable label for display.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Channel through which alerts are forwarded to an external system.
 */
public enum ExternalIntegrationType {
    EMAIL("E-mail"),
    HTTP("HTTP");

    /**
     * Display label, for example "E-mail" for EMAIL; name() still returns the constant name.
     */
    private final String name;

    ExternalIntegrationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
