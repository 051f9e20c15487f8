/*
 * Returns the new client's id, its secret and the token URL to request tokens from.
 */
package com.garravan.irt.common.dto.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Credentials of a newly registered OAuth client; the secret is shown only this once.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RegisterOauthClientResponse {

    private String clientId;
    /**
     * Excluded from toString so the secret never appears in the string form.
     */
    @ToString.Exclude
    private String clientSecret;
    private String tokenUrl;
}
