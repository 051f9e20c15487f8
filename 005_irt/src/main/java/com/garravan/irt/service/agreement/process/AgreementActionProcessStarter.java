/*
 * Entry point that turns an agreement action request into a running asynchronous process and
 * returns its id at once. It validates the request and the organization's B2B license end date,
 * then loads the agent to build a request context. It creates a context under a fresh UUID and
 * hands it to the manager for registration. Work then continues either through initial
 * synchronization or directly on the agreementActionProcess SEDA queue, depending on the request's
 * skip flag. If registration or dispatch throws, the process is finalized as FAILED and the
 * exception is rethrown to the caller.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessStarter implements AgreementActionManagementProcessApi {

    private final AgentDao agentDao;
    private final ProducerTemplate producerTemplate;
    private final LicenseService licenseService;
    private final RequestContextCreationService requestContextCreationService;
    private final AgreementActionProcessManager agreementActionProcessManager;
    private final AgreementActionProcessSynchronizationService agreementActionProcessSynchronizationService;
    private final AgreementActionProcessFinalizer agreementActionProcessFinalizer;

    @Override
    public String runAgreementActionProcess(AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("#runAgreementActionProcess, agreementActionProcessRequest = {}", agreementActionProcessRequest);
        // Both checks run before any lookup or registration, so an invalid request or an expired
        // license leaves no context behind.
        agreementActionProcessRequest.validate();
        licenseService.validateB2BLicenseEndDate(agreementActionProcessRequest.getOrganizationId());

        Agent agent = agentDao.getByIdAndOrganizationId(agreementActionProcessRequest.getAgentId(), agreementActionProcessRequest.getOrganizationId());
        // The request context is derived from the agent loaded by the request's agent and
        // organization ids, and it travels with the process context.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        boolean skipInitialSynchronization = agreementActionProcessRequest.isSkipInitialSynchronization();
        // The manager applies the same mapping at registration and overwrites this value; e.g.
        // UPDATE with the flag true gives UPDATE_AGREEMENT.
        AgreementActionProcessStage agreementActionProcessStage = switch (agreementActionProcessRequest.getAgreementAction()) {
            case ACTIVATE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.ACTIVATE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DEACTIVATE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.DEACTIVATE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case UPDATE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.UPDATE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DELETE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.DELETE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
        };

        // One random UUID serves as process id, request id and cache key.
        String processId = UUID.randomUUID().toString();
        AgreementActionProcessContext agreementActionProcessContext =
            new AgreementActionProcessContext(processId, agreementActionProcessRequest.getOrganizationId(), agreementActionProcessStage, requestContext, agreementActionProcessRequest);

        return createAndStartAgreementActionProcess(agreementActionProcessContext);
    }

    /**
     * Public, so a ready-made context can be registered and started without the validation done in
     * runAgreementActionProcess. Registration must come before dispatch because the asynchronous
     * steps look the context up by id.
     */
    public String createAndStartAgreementActionProcess(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#createAndStartAgreementActionProcess, agreementActionProcessContext = {}", agreementActionProcessContext);
        try {
            agreementActionProcessManager.registerAgreementActionProcessContextNewProcess(agreementActionProcessContext);
            startAgreementActionProcessAsynchronously(agreementActionProcessContext);
            return agreementActionProcessContext.getRequestId();
        } catch (Exception ex) {
            // Marks the process as FAILED rather than removing it, so its status stays readable by
            // id until the cache entry expires.
            handleExceptionAndDeleteRegisteredAgreementActivationProcess(ex, agreementActionProcessContext);
            throw ex;
        }
    }

    private void startAgreementActionProcessAsynchronously(AgreementActionProcessContext agreementActionProcessContext) {
        // When initial synchronization runs, the process is not put on the queue here; it
        // continues later when the synchronization finished event is handled.
        if (!agreementActionProcessContext.getRequest().isSkipInitialSynchronization()) {
            log.debug("start initial synchronization, requestId = {}", agreementActionProcessContext.getRequestId());
            agreementActionProcessSynchronizationService.startInitialSynchronization(agreementActionProcessContext);
        } else {
            // A SEDA endpoint queues the message in memory and returns without waiting for the
            // consumer; purgeWhenStopping=true drops queued messages when the endpoint stops.
            producerTemplate.sendBodyAndHeaders("seda:agreementActionProcess?purgeWhenStopping=true",
                    agreementActionProcessContext,
                    prepareHeaders(agreementActionProcessContext));
        }
    }

    private void handleExceptionAndDeleteRegisteredAgreementActivationProcess(Exception ex, AgreementActionProcessContext agreementActionProcessContext) {
        String errorMessage = String.format("Processing of AgreementActionProcessContext %s failed. Cause: %s", agreementActionProcessContext, ex.getMessage());
        log.error(errorMessage, ex);
        // If registration itself failed, the finalizer's lookup throws. That second error is
        // logged and swallowed here, so the exception rethrown is the original one.
        try {
            agreementActionProcessFinalizer.finishAgreementActionProcessIfRegistered(agreementActionProcessContext.getRequestId(), errorMessage);
        } catch (Exception finishProcessEx) {
            log.error("Error occurred during agreement actions management process {}: {}", agreementActionProcessContext.getRequestId(), ExceptionUtils.getMessage(finishProcessEx), finishProcessEx);
        }
    }

    /**
     * Builds the headers sent with the context on the queue; processId equals the request id, and
     * batchMode carries the request's useBatchSqlSession flag.
     */
    private Map<String, Object> prepareHeaders(AgreementActionProcessContext context) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", context.getRequestId());
        headers.put("organizationId", context.getOrganizationId());
        headers.put("batchMode", context.getRequest().isUseBatchSqlSession());
        headers.put("processTitle", context.getProcessTitle());
        headers.put("agreementAction", context.getRequest().getAgreementAction());
        return headers;
    }
}
