/*
 * Adds OAuth2 client credentials settings to the shared name and description. The generated
 * toString omits clientSecret, and because callSuper is not set it also leaves out the inherited
 * name and description.
 */
package com.garravan.integration.cpi.entity.security.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class OAuth2ClientCredentialsRequest extends SecurityContentRequest {

    private String tokenServiceUrl;
    private String clientId;
    @ToString.Exclude
    private String clientSecret;
    private String clientAuthentication;
    private String scope;
    private String scopeContentType;
    private String resource;
    private String audience;
}
