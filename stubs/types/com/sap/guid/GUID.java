// Compile-time stand-in for the SAP PI class com.sap.guid.GUID (not the real SAP code).
package com.sap.guid;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A 16-byte identifier. The hex form is 32 lower-case hex digits; toString gives the dashed
 * 8-4-4-4-12 form. parseGUID accepts the dashed form, parseHexGUID the plain hex form.
 */
public final class GUID implements Serializable {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    private final byte[] bytes;

    /**
     * Creates a new random GUID.
     */
    public GUID() {
        this.bytes = new byte[16];
        RANDOM.nextBytes(this.bytes);
    }

    private GUID(byte[] bytes) {
        this.bytes = bytes;
    }

    public static GUID parseHexGUID(String hex) {
        if (hex == null || hex.length() != 32) {
            throw new IllegalArgumentException("GUID hex string must have 32 hex digits: " + hex);
        }
        return new GUID(HEX.parseHex(hex));
    }

    public static GUID parseGUID(String guid) {
        if (guid == null) {
            throw new IllegalArgumentException("GUID string is null");
        }
        return parseHexGUID(guid.replace("-", ""));
    }

    public String toHexString() {
        return HEX.formatHex(bytes);
    }

    @Override
    public String toString() {
        String hex = toHexString();
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
            + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GUID other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
