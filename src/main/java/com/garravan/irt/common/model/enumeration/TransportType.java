/*
 * Lists the kinds of transport, file based or CTS root or child, with a check that matches all
 * three.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportType {
    FILE,
    CTS_ROOT,
    CTS_CHILD;

    public boolean isCtsOrFileTransport() {
        return this == FILE || this == CTS_ROOT || this == CTS_CHILD;
    }
}
