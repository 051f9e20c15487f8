/*
 * Contract called with an authenticated JWT, implemented by ExternalUserInfoProcessorImpl.
 */
package com.garravan.irt.shared.auth.sso;

import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Keeps the application's record of a user signed in through an external identity provider in
 * step with the user's token (creates the user on first sign-in, updates name and roles later).
 */
public interface ExternalUserInfoProcessor {

    /**
     * Returns nothing; a token without a usable identity may leave the user unrecorded.
     */
    void createOrUpdate(JwtAuthenticationToken jwtAuthenticationToken);

}
