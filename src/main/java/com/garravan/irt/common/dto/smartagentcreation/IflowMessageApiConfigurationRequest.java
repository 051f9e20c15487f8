/*
 * Client-credential settings for one agent: API URL, client id, secret and token URL.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Access of an agent to the runtime URL used to send test messages to iFlows.
 */
@Getter
@Setter
@ToString
public class IflowMessageApiConfigurationRequest {

    private String agentId;
    private String apiUrl;
    private String apiClientId;
    /**
     * Excluded from toString to keep the secret out of its output.
     */
    @ToString.Exclude
    private String apiClientSecret;
    private String apiTokenUrl;
}
