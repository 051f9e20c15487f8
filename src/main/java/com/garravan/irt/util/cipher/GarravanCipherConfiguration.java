/*
 * Spring creates this configuration at startup, and its constructor passes the cipher-secret-key
 * setting to GarravanCipher.configure.
 */
package com.garravan.irt.util.cipher;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Hands the cipher secret from the application settings to {@link GarravanCipher}, which callers
 * create statically.
 */
@Configuration
public class GarravanCipherConfiguration {

    /**
     * There is no default in the placeholder, so a missing setting stops the context from
     * starting.
     */
    public GarravanCipherConfiguration(@Value("${" + GarravanCipher.SECRET_KEY_PROPERTY + "}") String secret) {
        GarravanCipher.configure(secret);
    }

}
