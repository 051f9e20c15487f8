/*
 * Mutable request holding extra settings for a CPI integration object: iFlow info, OAuth details
 * for API proxy testing, and two boolean switches.
 */
package com.garravan.irt.testing.integrationobject.dto;

import com.garravan.irt.common.model.CpiObjectShortInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateCpiIntegrationObjectAdditionalDataRequest {
    private CpiObjectShortInfo senderIFlow;
    private List<CpiObjectShortInfo> chainedIFlows;
    private boolean useOAuthForTesting;
    private String apiProxyTokenUrl;
    private String apiProxyClientId;
    /**
     * Kept out of the generated toString so the secret does not show wherever the request is
     * printed.
     */
    @ToString.Exclude
    private String apiProxyClientSecret;
    private boolean initInboundMessageOrderNumberFromSapApplicationId;
    private boolean ignoreMplsFromNotStandardSenderAdapters;
}
