/*
 * Immutable holder, filled only through the Lombok builder, that gathers the agreement request,
 * the template, partner profile and communication partner tracked objects with their resolved
 * data, and all type systems, so they travel together as one value.
 */
package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class AgreementCreationContext {

    private final CreateAgreementRequest createAgreementRequest;
    private final TrackedObject agreementTemplate;
    private final AgreementTemplateData agreementTemplateData;
    private final TrackedObject partnerProfile;
    private final PartnerProfileData partnerProfileData;
    private final TrackedObject communicationPartner;
    private final List<TypeSystem> allTypeSystems;

    /**
     * Profile type, company or subsidiary object and agreement name are kept apart from the
     * tracked-object group above.
     */
    private final String selectedProfileType;
    private final TrackedObject companyOrSubsidiaryTrackedObject;
    private final String agreementName;
}
