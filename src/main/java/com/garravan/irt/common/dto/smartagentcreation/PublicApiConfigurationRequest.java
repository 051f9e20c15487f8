/*
 * Holds both credential sets, the client id, secret and token URL or the username and password,
 * and apiAccessMode tells which set applies.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Access of an agent to the public OData API of the tenant, with OAuth client credentials
 * (API_KEY) or an S-user.
 */
@Getter
@Setter
@ToString
public class PublicApiConfigurationRequest {

    private String agentId;
    private ApiAccessMode apiAccessMode;
    private String apiUrl;
    private String apiClientId;
    /**
     * Excluded from toString, like password below.
     */
    @ToString.Exclude
    private String apiClientSecret;
    private String apiTokenUrl;
    private String username;
    @ToString.Exclude
    private String password;

    /**
     * Two modes, matching the two credential sets of this request.
     */
    public enum ApiAccessMode {
        API_KEY,
        S_USER
    }
}
