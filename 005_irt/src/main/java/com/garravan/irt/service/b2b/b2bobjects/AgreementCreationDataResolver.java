/*
 * Gathers everything a later step needs to create one agreement into a single
 * AgreementCreationContext. It loads the selected agreement template and parses it to read the
 * company profile type. The partner profile, the company or subsidiary and, if one was selected,
 * the communication partner are each taken at the latest version of their group. Template and
 * partner profile summaries come from B2BObjectsServiceFacade, and TPM type systems are fetched
 * only together with a communication partner. Every tracked-object lookup is limited to the given
 * organization id.
 */
package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementTemplateData;
import com.garravan.irt.service.b2b.b2bobjects.dto.PartnerProfileData;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementCreationDataResolver implements AgreementCreationDataResolverFacade {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final B2BObjectsServiceFacade b2bObjectsServiceFacade;
    private final TpmInfrastructureClient tpmInfrastructureClient;

    @Override
    public AgreementCreationContext resolveAgreementCreationContext(
        CreateAgreementRequest createAgreementRequest,
        String agreementName,
        RequestContext requestContext,
        String organizationId
    ) {
        log.debug(
            "#resolveAgreementCreationContext: createAgreementRequest = {}, agreementName = {}, organizationId = {}",
            createAgreementRequest,
            agreementName,
            organizationId
        );

        // Stops early with an exception if the selected template is missing or deleted, before any
        // other lookup runs.
        TrackedObject agreementTemplate = trackedObjectSearchService.getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(
            createAgreementRequest.getSelectedAgreementTemplateId(),
            organizationId
        );
        JSONObject jsonObject = b2bObjectsServiceFacade.getAgreementTemplateAsJsonObject(agreementTemplate);
        // getJSONObject throws if the template has no CompanyData object, while optString does not
        // throw when SelectedProfileType is missing.
        JSONObject companyDataJsonObject = jsonObject.getJSONObject("CompanyData");
        String companyProfileType = companyDataJsonObject.optString("SelectedProfileType");

        // The partner profile is found by group id, not version id, so its latest version is used
        // even if it was saved after the selection.
        TrackedObject partnerProfile = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
            createAgreementRequest.getSelectedPartnerProfileGroupId(),
            organizationId
        );

        // The same template id is looked up again through the facade, to get its data form next to
        // the raw tracked object loaded above.
        AgreementTemplateData agreementTemplateData = b2bObjectsServiceFacade.getAgreementTemplateData(
            createAgreementRequest.getSelectedAgreementTemplateId(),
            organizationId
        );
        PartnerProfileData partnerProfileData = b2bObjectsServiceFacade.getPartnerProfileData(
            createAgreementRequest.getSelectedPartnerProfileGroupId(),
            organizationId
        );


        TrackedObject companyOrSubsidiaryTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
            createAgreementRequest.getSelectedCompanyOrSubsidiaryGroupId(),
            organizationId
        );

        // Both values stay null when no communication partner group id is given, so code that uses
        // the context must handle that.
        TrackedObject communicationPartner = null;
        List<TypeSystem> allTypeSystems = null;
        if (StringUtils.isNotBlank(createAgreementRequest.getSelectedCommunicationPartnerGroupId())) {
            communicationPartner = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                createAgreementRequest.getSelectedCommunicationPartnerGroupId(),
                organizationId
            );
            // Type systems are fetched with the caller's request context, which means one remote
            // call per request that has a communication partner.
            allTypeSystems = tpmInfrastructureClient.getAllTypeSystems(requestContext);
        }

        return AgreementCreationContext.builder()
            .createAgreementRequest(createAgreementRequest)
            .agreementTemplate(agreementTemplate)
            .agreementTemplateData(agreementTemplateData)
            .partnerProfile(partnerProfile)
            .partnerProfileData(partnerProfileData)
            .communicationPartner(communicationPartner)
            .allTypeSystems(allTypeSystems)
            .selectedProfileType(companyProfileType)
            .companyOrSubsidiaryTrackedObject(companyOrSubsidiaryTrackedObject)
            .agreementName(agreementName)
            .build();
    }
}
