/*
 * Runs two route steps that each receive a processId header, look up the shared process context by
 * that id, read the request from it and write progress messages back to it. The uniqueness step
 * only reads agreement metadata and ends with an exception when the name is taken. The creation
 * step copies the requested iFlows, resolves the agreement data, builds and sends the creation
 * request, stores the returned id in the context, optionally activates the agreement and then
 * syncs the result. The copy helper and sanitize derive the technical names of the copies from the
 * agreement name.
 */
package com.garravan.irt.service.agreementcreation.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.common.model.devops.pitocpimigration.IFlowSelectionMode;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.AgreementCreationRequestFactory;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.process.AgreementCreationProcessManager;
import com.garravan.irt.service.b2b.b2bobjects.AgreementCreationDataResolver;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Steps of the agreement-creation route (bean "agreementCreationService"): the uniqueness check of
 * the agreement name in TPM, then the creation itself: iFlows chosen for copying are copied, the
 * agreement is built from the template and the selected profiles and created in TPM, and activated
 * when asked.
 */
@Slf4j
@Service("agreementCreationService")
@RequiredArgsConstructor
public class AgreementCreationService {

    private final AgreementCreationProcessManager agreementCreationProcessManager;
    private final AgreementCreationDataResolver agreementCreationDataResolver;
    private final AgreementClient agreementClient;
    private final IFlowCopyService iFlowCopyService;

    /**
     * Fetches the metadata of every agreement TPM holds and compares names case-insensitively, so
     * an existing 'Orders EU' blocks a new 'orders eu'. An empty list passes, and the first match
     * ends the step with an ApplicationException.
     */
    public void validateAgreementCreationUniqueness(@Header("processId") String processId) {
        AgreementCreationProcessContext context = agreementCreationProcessManager.getAgreementCreationProcessContext(processId);
        String agreementName = context.getRequest().getAgreementName();
        context.logProgress("Checking that agreement '%s' doesn't exist yet".formatted(agreementName));
        for (TpmObjectMetadata agreement : agreementClient.getAllMetadata(context.getRequestContext())) {
            if (StringUtils.equalsIgnoreCase(agreement.getName(), agreementName)) {
                throw new ApplicationException("Agreement '%s' already exists in the Trading Partner Management".formatted(agreementName));
            }
        }
    }

    /**
     * Copies run first, in the order Pre, Custom, Post, and each is recorded in the context as
     * soon as it finishes. A failure in a later copy or in creation therefore leaves the earlier
     * copies in place and listed in the context.
     */
    public void createAgreement(@Header("processId") String processId) {
        AgreementCreationProcessContext context = agreementCreationProcessManager.getAgreementCreationProcessContext(processId);
        AgreementCreationProcessRequest request = context.getRequest();
        CreateAgreementRequest createAgreementRequest = request.getCreateAgreementRequest();
        RequestContext requestContext = context.getRequestContext();

        copyIFlowIfRequested(context, createAgreementRequest.getPreIFlowMode(), createAgreementRequest.getExistingPreIFlowTechnicalName(), "Pre");
        copyIFlowIfRequested(context, createAgreementRequest.getCustomIFlowMode(), createAgreementRequest.getExistingCustomIFlowTechnicalName(), "Custom");
        copyIFlowIfRequested(context, createAgreementRequest.getPostIFlowMode(), createAgreementRequest.getExistingPostIFlowTechnicalName(), "Post");

        // The agreement name and organization id come from the process request and context rather
        // than from the nested create request, and the factory turns the resolved context into the
        // TPM payload.
        AgreementCreationContext agreementCreationContext = agreementCreationDataResolver.resolveAgreementCreationContext(
            createAgreementRequest, request.getAgreementName(), requestContext, context.getOrganizationId());
        AgreementCreationRequest agreementCreationRequest = AgreementCreationRequestFactory.buildAgreementCreationRequest(agreementCreationContext);
        context.logProgress("Creating agreement '%s'".formatted(request.getAgreementName()));
        String agreementId = agreementClient.createAgreement(requestContext, agreementCreationRequest);
        // The id is stored before activation, so the context keeps it even when activation throws;
        // syncResult is reached only when every earlier step succeeded.
        context.setAgreementId(agreementId);
        context.logProgress("Agreement '%s' was created with id %s".formatted(request.getAgreementName(), agreementId));

        // Activation is a separate TPM call with the id just returned, made only when the request
        // flag is set.
        if (createAgreementRequest.isActivateAgreement()) {
            agreementClient.activateAgreement(requestContext, agreementId);
            context.logProgress("Agreement '%s' was activated".formatted(request.getAgreementName()));
        }
        context.syncResult();
    }

    /**
     * Does nothing unless the mode is COPY. Example: source 'Pre_Main' with agreement 'ACME
     * Corp-EU' gives the copy 'Pre_Main_ACME_Corp_EU' in package 'B2BACME_Corp_EU', while the
     * fifth argument, 'B2B ACME Corp-EU', keeps the raw agreement name.
     */
    private void copyIFlowIfRequested(AgreementCreationProcessContext context, IFlowSelectionMode mode, String sourceTechnicalName, String role) {
        if (mode != IFlowSelectionMode.COPY) {
            return;
        }
        String agreementPart = sanitize(context.getRequest().getAgreementName());
        String newTechnicalName = "%s_%s".formatted(sourceTechnicalName, agreementPart);
        String packageTechnicalName = "B2B" + agreementPart;
        iFlowCopyService.copyIFlow(
            context.getRequest().getAgentId(),
            context.getOrganizationId(),
            sourceTechnicalName,
            newTechnicalName,
            "B2B " + context.getRequest().getAgreementName(),
            packageTechnicalName
        );
        context.recordCopiedIFlow(newTechnicalName, packageTechnicalName);
        context.logProgress("%s iFlow '%s' was copied as '%s'".formatted(role, sourceTechnicalName, newTechnicalName));
    }

    /**
     * Replaces each character outside ASCII letters, digits and underscore with one underscore, so
     * 'a.b c' becomes 'a_b_c' and the length stays the same; null is treated as empty.
     */
    private static String sanitize(String value) {
        return StringUtils.defaultString(value).replaceAll("[^A-Za-z0-9_]", "_");
    }
}
