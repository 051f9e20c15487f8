/*
 * Builds the HTTP Basic Authorization header for an agent from its stored credentials.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.core5.http.message.BasicHeader;

public class WebPageScrapingOperations {
    
    /**
     * Decrypts the stored password, joins it to the username as "user:password", Base64-encodes
     * the UTF-8 bytes and prefixes "Basic "; user "a" with password "b" gives "Basic YTpi".
     */
    public static BasicHeader getBasicAuthHeader(Agent agent) {
        return new BasicHeader(
            "Authorization",
            String.format(
                "Basic %s",
                Base64.getEncoder().encodeToString(
                    (agent.getUsername() + ":" + GarravanCipher.create().decrypt(agent.getPassword()))
                        .getBytes(StandardCharsets.UTF_8)
                )
            )
        );
    }
    
}
