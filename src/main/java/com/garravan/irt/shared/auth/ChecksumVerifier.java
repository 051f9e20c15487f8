/*
 * Derives hex HMAC-SHA256 digests with one key built from the configured secret at construction; a
 * blank secret stops startup. Each call gets its own freshly initialized Mac, because a Mac holds
 * state between updates and is not thread-safe. The session digest feeds seven fields in a fixed
 * order through typed update helpers, all of which end in the length-prefixed byte form. Changing
 * that order or encoding changes every digest, so stored rows would no longer match.
 */
package com.garravan.irt.shared.auth;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keyed digests (HMAC-SHA256, hex) for stored sessions: the digest of a session token is the row
 * key, so the token itself is never stored, and the digest of a row's fields detects rows changed
 * outside the application. The key is the setting {@value #SECRET_PROPERTY}.
 */
@Component
public class ChecksumVerifier {

    public static final String SECRET_PROPERTY = "irt.security.session-checksum-secret";

    private static final String ALGORITHM = "HmacSHA256";
    private static final byte FIELD_SEPARATOR = 0x1F;

    private final SecretKeySpec key;

    public ChecksumVerifier(@Value("${" + SECRET_PROPERTY + "}") String secret) {
        if (StringUtils.isBlank(secret)) {
            throw new IllegalStateException(SECRET_PROPERTY + " must be set");
        }
        this.key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    public String createDigest(byte[] data) {
        Mac mac = createMac();
        // Digest of a raw byte array, without a length prefix or separator, as used for a session
        // token.
        return HexFormat.of().formatHex(mac.doFinal(data));
    }

    /**
     * Digest over all stored fields of the session (not over the digest column itself).
     */
    public String createDigest(IrtAccessToken accessToken) {
        Mac mac = createMac();
        update(mac, accessToken.getSessionId());
        update(mac, accessToken.getUserSession());
        update(mac, accessToken.getCreatedAt());
        update(mac, accessToken.getLastAccessedAt());
        update(mac, accessToken.getRefreshToken());
        // The account type enters by its constant name, so renaming a constant changes the digest
        // of every row that holds it.
        update(mac, accessToken.getAccountType() != null ? accessToken.getAccountType().name() : null);
        update(mac, accessToken.getUsername());
        return HexFormat.of().formatHex(mac.doFinal());
    }

    private Mac createMac() {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            return mac;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Can't create " + ALGORITHM, ex);
        }
    }

    private static void update(Mac mac, String value) {
        update(mac, value != null ? value.getBytes(StandardCharsets.UTF_8) : null);
    }

    private static void update(Mac mac, Date value) {
        // Dates enter as 8-byte big-endian epoch milliseconds; a null date takes the -1 length
        // marker, which is distinct from a date at time zero.
        update(mac, value != null ? ByteBuffer.allocate(Long.BYTES).putLong(value.getTime()).array() : null);
    }

    /**
     * Each field is prefixed with its length (-1 for null) so that different field splits never
     * give the same input.
     */
    private static void update(Mac mac, byte[] value) {
        // ByteBuffer writes the length as 4 big-endian bytes. For example, the fields "ab","c" and
        // "a","bc" feed lengths 2, 1 and 1, 2, so they differ even before their content.
        mac.update(ByteBuffer.allocate(Integer.BYTES).putInt(value != null ? value.length : -1).array());
        if (value != null) {
            mac.update(value);
        }
        mac.update(FIELD_SEPARATOR);
    }

}
