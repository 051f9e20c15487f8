/*
 * Mutable bean with Lombok setters, getters, toString and both constructors, holding lists of
 * business entities and maps that link group ids between companies or subsidiaries, agreement
 * templates and communication partners, plus all type systems.
 */
package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class B2BObjectsData {
    private List<BusinessEntityShortInfo> companiesAndSubsidiaries;
    /**
     * Maps a company or subsidiary group id to the agreement templates offered for it.
     */
    private Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryGroupIdToAgreementTemplates;

    private List<BusinessEntityShortInfo> partnerProfiles;
    private Map<String, List<TrackedObjectShortInfo>> agreementTemplateGroupIdToPossibleAgreementTemplates;

    private List<BusinessEntityShortInfo> communicationPartners;
    /**
     * Each agreement template group id maps to exactly one communication partner group id, since
     * the value is a single string.
     */
    private Map<String, String> agreementTemplateGroupIdToCommunicationPartnerGroupId;

    private List<TypeSystem> allTypeSystems;
}
