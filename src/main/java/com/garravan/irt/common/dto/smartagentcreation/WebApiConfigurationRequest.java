/*
 * apiAccessMode selects one of four login kinds; the other fields hold user credentials, an SSO
 * URL and a certificate id.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Access of an agent to the web UI API of the tenant.
 */
@Getter
@Setter
@ToString
public class WebApiConfigurationRequest {

    private String agentId;
    private ApiAccessMode apiAccessMode;
    private String username;
    /**
     * Excluded from toString to keep the password out of its output.
     */
    @ToString.Exclude
    private String password;
    private String ssoUrl;
    private String sapPassportCertificateId;

    public enum ApiAccessMode {
        S_USER,
        SAP_IDENTITY_SERVICE,
        CUSTOM_IDP,
        SAP_PASSPORT
    }
}
