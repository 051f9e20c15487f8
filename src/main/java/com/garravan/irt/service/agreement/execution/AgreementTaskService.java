/*
 * Each public method resolves the agent through the organization check, builds a request context
 * from it and makes one call on the agreement client. Nothing is caught here, so lookup errors and
 * remote failures reach the caller.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Runs single agreement actions against the Trading Partner Management API of an agent.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementTaskService {

    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final AgreementClient agreementClient;

    /**
     * Pushes the current versions of the given B2B scenarios of the agreement to TPM.
     */
    public void updateAgreement(String agentId, String agreementId, List<String> b2bScenarioIds, String organizationId) {
        log.debug("#updateAgreement: agentId={}, agreementId={}, b2bScenarioIds={}", agentId, agreementId, b2bScenarioIds);
        // The request context is built anew for every call, so each action uses the agent settings
        // as they are at that moment.
        agreementClient.updateAgreementB2BScenarios(createRequestContext(agentId, organizationId), agreementId, b2bScenarioIds);
    }

    public void deleteAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#deleteAgreement: agentId={}, agreementId={}", agentId, agreementId);
        agreementClient.deleteAgreement(createRequestContext(agentId, organizationId), agreementId);
    }

    public void activateAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#activateAgreement: agentId={}, agreementId={}", agentId, agreementId);
        agreementClient.activateAgreement(createRequestContext(agentId, organizationId), agreementId);
    }

    public void deactivateAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#deactivateAgreement: agentId={}, agreementId={}", agentId, agreementId);
        agreementClient.deactivateAgreement(createRequestContext(agentId, organizationId), agreementId);
    }

    private RequestContext createRequestContext(String agentId, String organizationId) {
        // Every action resolves the agent through retrieveAgentIfBelongsToOrganization before any
        // remote call is made.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        return requestContextCreationService.createRequestContext(agent);
    }
}
