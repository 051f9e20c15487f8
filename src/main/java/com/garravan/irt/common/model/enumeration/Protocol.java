/*
 * Names the two web schemes, each with its standard port.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Constant names are lower case so that {@code valueOf(URL#getProtocol())} and {@code name()} give
 * the URL scheme directly.
 */
public enum Protocol {
    http(80),
    https(443);

    private final int defaultPort;

    /**
     * http gets 80 and https gets 443, the ports implied when a URL names none.
     */
    Protocol(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int getDefaultPort() {
        return defaultPort;
    }
}
