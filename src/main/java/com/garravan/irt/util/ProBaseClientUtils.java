/*
 * Builds the HTTP Basic Authorization header from an agent's user name and its password, which is
 * first decrypted with GarravanCipher.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * Helpers for HTTP calls to SAP PI/PO systems.
 */
public final class ProBaseClientUtils {

    private ProBaseClientUtils() {
    }

    /**
     * Basic authentication header with the agent's user and its stored (encrypted) password.
     */
    public static Header createBasicAuthHeader(Agent agent) {
        // Unlike ConnectionPropertiesUtils, empty passwords are not passed through. An empty
        // string decodes to zero bytes, and decrypt rejects it with IllegalStateException, as it
        // does any value not encrypted with the configured key.
        String password = GarravanCipher.create().decrypt(agent.getPassword());
        // For example, user "u" and password "p" give "u:p", which is "dTpw" in Base64, so the
        // header value is "Basic dTpw".
        String credentials = agent.getUsername() + ":" + password;
        return new BasicHeader(
            HttpHeaders.AUTHORIZATION,
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))
        );
    }

}
