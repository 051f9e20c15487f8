/*
 * Create/update payload for OAuth2 client credentials, chosen when the JSON objectType is
 * OAUTH2_CLIENT_CREDENTIALS. It holds the token service URL, client data and optional scope,
 * resource and audience values.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class OAuth2ClientCredentialsRequestDto extends SecurityContentSubmissionRequestDto {
    private String tokenServiceUrl;
    private String clientId;
    /**
     * The secret is left out of the generated toString, which the manager's debug log of the
     * request uses.
     */
    @ToString.Exclude
    private String clientSecret;
    private String clientAuthentication;
    private String scope;
    private String scopeContentType;
    private String resource;
    private String audience;
}
