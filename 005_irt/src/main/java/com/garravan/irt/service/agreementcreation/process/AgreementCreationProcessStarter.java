/*
 * Starts an agreement-creation process and returns its id without waiting for the work. The
 * request, the organization's B2B license end date, the agent's membership in the organization and
 * its B2B enablement are checked first. The context is then registered in the manager, which
 * rejects a duplicate unfinished agreement name, and queued onto the seda creation route. Callers
 * use the returned id to find the context later.
 */
package com.garravan.irt.service.agreementcreation.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.agreementcreation.api.AgreementCreationProcessApi;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessStage;
import com.garravan.irt.util.TpmUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Public API of the agreement-creation subsystem. Validates the request, registers the process context and
 * sends it onto {@link AgreementCreationProcessPipeline#AGREEMENT_CREATION_CREATION_ROUTE}, returning the
 * generated {@code processId}.
 */
@Service
@AllArgsConstructor
@Slf4j
public class AgreementCreationProcessStarter implements AgreementCreationProcessApi {

    private final AgentDao agentDao;
    private final ProducerTemplate producerTemplate;
    private final LicenseService licenseService;
    private final RequestContextCreationService requestContextCreationService;
    private final AgreementCreationProcessManager agreementCreationProcessManager;

    @Override
    public String runAgreementCreationProcess(AgreementCreationProcessRequest agreementCreationProcessRequest) {
        log.debug("#runAgreementCreationProcess, agreementCreationProcessRequest = {}", agreementCreationProcessRequest);
        agreementCreationProcessRequest.validate();
        licenseService.validateB2BLicenseEndDate(agreementCreationProcessRequest.getOrganizationId());
        Agent agent = agentDao.getByIdAndOrganizationId(
            agreementCreationProcessRequest.getAgentId(),
            agreementCreationProcessRequest.getOrganizationId()
        );
        TpmUtils.validateEnableB2bFunctions(agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // The same UUID is the returned processId, the context's request id that serves as the
        // cache key, and the processId header.
        String processId = UUID.randomUUID().toString();
        AgreementCreationProcessContext agreementCreationProcessContext = new AgreementCreationProcessContext(
            processId,
            agreementCreationProcessRequest.getOrganizationId(),
            AgreementCreationProcessStage.CREATE_AGREEMENT,
            requestContext,
            agreementCreationProcessRequest
        );
        agreementCreationProcessManager.registerAgreementCreationProcessContext(agreementCreationProcessContext);

        Map<String, Object> headers = prepareHeaders(agreementCreationProcessContext);
        // The creation route is seda, so this call returns once the message is queued and
        // processId comes back before the agreement is created.
        producerTemplate.sendBodyAndHeaders(AgreementCreationProcessPipeline.AGREEMENT_CREATION_CREATION_ROUTE, agreementCreationProcessContext, headers);
        return processId;
    }

    private Map<String, Object> prepareHeaders(AgreementCreationProcessContext context) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", context.getRequestId());
        headers.put("organizationId", context.getOrganizationId());
        headers.put("batchMode", context.getRequest().isUseBatchSqlSession());
        headers.put("processTitle", context.getProcessTitle());
        return headers;
    }
}
