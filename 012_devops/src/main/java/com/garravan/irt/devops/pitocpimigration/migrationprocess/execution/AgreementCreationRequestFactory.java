/*
 * Builds the TPM agreement creation request for a migrated B2B agreement from one
 * AgreementCreationContext, using only static methods and no shared state. The public entry point
 * reads the context and passes its pieces to separate builders for the transaction option, company
 * data, trading partner data, trading partner details and, when present, communication partner
 * data. Whether the context holds a communication partner changes how the partner system instance
 * and partner type system are filled. The direction of the selected B2B scenario decides which
 * side is initiator and which is reactor. The agreement template supplies the parent version id,
 * source template name and scenario details id.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.agreement.AliasWrapper;
import com.garravan.integration.tpm.entity.agreement.CommunicationPartnerData;
import com.garravan.integration.tpm.entity.agreement.CompanyData;
import com.garravan.integration.tpm.entity.agreement.IdWrapper;
import com.garravan.integration.tpm.entity.agreement.TradingPartnerData;
import com.garravan.integration.tpm.entity.agreement.TradingPartnerDetails;
import com.garravan.integration.tpm.entity.agreement.TransactionOption;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemWithVersions;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementTemplateData;
import com.garravan.irt.service.b2b.b2bobjects.dto.PartnerProfileData;

import java.util.Collections;
import java.util.List;

public class AgreementCreationRequestFactory {

    /**
     * Each sub-object is built independently, then placed on a new request together with fixed
     * values. The communication partner block is added only when the context has one, so it stays
     * unset otherwise.
     */
    public static AgreementCreationRequest buildAgreementCreationRequest(
        AgreementCreationContext context
    ) {
        CreateAgreementRequest createAgreementRequest = context.getCreateAgreementRequest();
        TrackedObject agreementTemplate = context.getAgreementTemplate();
        AgreementTemplateData agreementTemplateData = context.getAgreementTemplateData();
        TrackedObject partnerProfile = context.getPartnerProfile();
        PartnerProfileData partnerProfileData = context.getPartnerProfileData();
        TrackedObject communicationPartner = context.getCommunicationPartner();
        List<TypeSystem> allTypeSystems = context.getAllTypeSystems();
        String selectedProfileType = context.getSelectedProfileType();
        TrackedObject companyOrSubsidiaryTrackedObject = context.getCompanyOrSubsidiaryTrackedObject();
        String agreementName = context.getAgreementName();

        // The transaction option depends only on the selected B2B scenario, not on the template or
        // profiles.
        TransactionOption transactionOption = buildTransactionOptions(createAgreementRequest);
        CompanyData companyData = buildCompanyData(
            createAgreementRequest,
            selectedProfileType,
            companyOrSubsidiaryTrackedObject,
            agreementTemplateData
        );
        // Passing communicationPartner != null as a flag lets the partner builders pick the
        // partner's own system or a blanked system instance without seeing the partner object
        // itself.
        TradingPartnerData tradingPartnerData = buildTradingPartnerData(
            createAgreementRequest,
            partnerProfileData,
            communicationPartner != null,
            allTypeSystems
        );
        TradingPartnerDetails tradingPartnerDetails = buildTradingPartnerDetails(
            createAgreementRequest,
            partnerProfile,
            partnerProfileData,
            communicationPartner != null
        );
        // Description, version, owner and shared flag are literals, so every request built here is
        // version "1.0", owned by "myCompany" and not shared.
        AgreementCreationRequest agreementCreationRequest = new AgreementCreationRequest();
        agreementCreationRequest.setName(agreementName);
        agreementCreationRequest.setDescription("");
        agreementCreationRequest.setVersion("1.0");
        agreementCreationRequest.setOwnerId("myCompany");
        agreementCreationRequest.setShared(false);
        agreementCreationRequest.setTransactionOption(transactionOption);
        agreementCreationRequest.setCompanyData(companyData);
        agreementCreationRequest.setTradingPartnerData(tradingPartnerData);
        agreementCreationRequest.setTradingPartnerDetails(tradingPartnerDetails);
        // The template's external version id becomes the parent id, linking the new agreement to
        // the exact template version it copies.
        agreementCreationRequest.setParentId(agreementTemplate.getExternalVersionId());
        agreementCreationRequest.setSourceTemplateName(agreementTemplate.getDisplayedName());
        agreementCreationRequest.setB2bScenarioDetailsId(agreementTemplate.getDeserializedAdditionalData().getB2bScenarioDetailsId());
        if (communicationPartner != null) {
            agreementCreationRequest.setCommunicationPartnerData(buildCommunicationPartnerData(createAgreementRequest, communicationPartner));
        }
        return agreementCreationRequest;
    }

    /**
     * Fills the company side from the request's selected company system, the template's
     * identifiers and the company or subsidiary tracked object.
     */
    private static CompanyData buildCompanyData(
        CreateAgreementRequest createAgreementRequest,
        String selectedProfileType,
        TrackedObject companyOrSubsidiaryTrackedObject,
        AgreementTemplateData agreementTemplateData
    ) {
        CompanyData companyData = new CompanyData();
        // The role comes from the scenario direction, opposite to the partner's role set in
        // buildTradingPartnerData.
        companyData.setRole(companyRole(createAgreementRequest));
        companyData.setSystemInstance(
            IdWrapper.createFromIdAndLabelNameAndLabelPurpose(
                createAgreementRequest.getSelectedCompanySystem().getId(),
                createAgreementRequest.getSelectedCompanySystem().getName(),
                createAgreementRequest.getSelectedCompanySystem().getPurpose()
            )
        );
        // Takes the first type system whose id matches the selected one. If none matches, the type
        // system is left unset while the version on the next step is still set.
        for (TypeSystemWithVersions typeSystem : createAgreementRequest.getSelectedCompanySystem().getTypeSystems()) {
            if (typeSystem.getId().equals(createAgreementRequest.getSelectedCompanyTypeSystemId())) {
                companyData.setTypeSystem(
                    IdWrapper.createFromIdAndLabelName(
                        typeSystem.getId(),
                        typeSystem.getName()
                    )
                );
                break;
            }
        }
        companyData.setTypeSystemVersion(createAgreementRequest.getSelectedCompanyTypeSystemVersionId());
        // The sender identifier is looked up in the template's identifiers, not the partner
        // profile's, by the company-side id of the company type system. If no id matches,
        // idAsSender stays unset.
        for (Identifier identifier : agreementTemplateData.getIdentifiers()) {
            if (identifier.getId().equals(createAgreementRequest.getCompanyTypeSystemIdentifierOnCompanySide())) {
                companyData.setIdAsSender(
                    IdWrapper.createFromIdAndLabelNameAndLabelSchemaCodeAndLabelSchemaNameAndLabelAlias(
                        identifier.getId(),
                        identifier.getDisplayName(),
                        identifier.getSchemeCode(),
                        identifier.getSchemeName(),
                        identifier.getAlias()
                    )
                );
                break;
            }
        }
        // The same template identifiers are searched again with the partner-profile type system's
        // company-side id to get the receiver identifier.
        for (Identifier identifier : agreementTemplateData.getIdentifiers()) {
            if (identifier.getId().equals(createAgreementRequest.getPartnerProfileTypeSystemIdentifierOnCompanySide())) {
                companyData.setIdAsReceiver(
                    IdWrapper.createFromIdAndLabelNameAndLabelSchemaCodeAndLabelSchemaNameAndLabelAlias(
                        identifier.getId(),
                        identifier.getDisplayName(),
                        identifier.getSchemeCode(),
                        identifier.getSchemeName(),
                        identifier.getAlias()
                    )
                );
                break;
            }
        }
        companyData.setContactPerson(new IdWrapper(""));
        // Profile type and parent id are set only for "SUBSIDIARY"; for any other value both stay
        // unset, and the company's own id, name and short name are used either way.
        if ("SUBSIDIARY".equals(selectedProfileType)) {
            companyData.setSelectedProfileType(selectedProfileType);
            companyData.setParentId("myCompany");
        }
        companyData.setId(companyOrSubsidiaryTrackedObject.getExternalId());
        companyData.setName(companyOrSubsidiaryTrackedObject.getDisplayedName());
        companyData.setShortName(companyOrSubsidiaryTrackedObject.getDeserializedAdditionalData().getTpmBusinessEntityShortName());
        return companyData;
    }

    /**
     * Fills the partner side. Without a communication partner the type system comes from the
     * selected partner system's own list; with one, the selected id is resolved against the full
     * type system list.
     */
    private static TradingPartnerData buildTradingPartnerData(
        CreateAgreementRequest createAgreementRequest,
        PartnerProfileData partnerProfileData,
        boolean hasCommunicationPartner,
        List<TypeSystem> allTypeSystems
    ) {
        TradingPartnerData tradingPartnerData = new TradingPartnerData();
        tradingPartnerData.setRole(tradingPartnerRole(createAgreementRequest));
        // With a communication partner the system instance alias is the empty string instead of
        // the partner system's display name.
        tradingPartnerData.setAliasForSystemInstance(
            buildAliasWrapper(hasCommunicationPartner ? "" : createAgreementRequest.getSelectedPartnerProfileSystem().getDisplayName())
        );
        if (!hasCommunicationPartner) {
            for (TypeSystemWithVersions typeSystem : createAgreementRequest.getSelectedPartnerProfileSystem().getTypeSystems()) {
                if (typeSystem.getId().equals(createAgreementRequest.getSelectedPartnerProfileTypeSystemId())) {
                    tradingPartnerData.setTypeSystem(
                        IdWrapper.createFromIdAndLabelName(
                            typeSystem.getId(),
                            typeSystem.getName()
                        )
                    );
                    break;
                }
            }
        } else {
            // The label is the acronym of the first type system with the selected id. If none
            // matches, the label is null, but the id is still set.
            String typeSystemId = createAgreementRequest.getSelectedPartnerProfileTypeSystemId();
            String typeSystemName = allTypeSystems.stream()
                .filter(
                    typeSystem -> typeSystem.getId().equals(typeSystemId)
                )
                .map(TypeSystem::getAcronym)
                .findFirst()
                .orElse(null);
            tradingPartnerData.setTypeSystem(
                IdWrapper.createFromIdAndLabelName(
                    typeSystemId,
                    typeSystemName
                )
            );
        }
        // Only aliases of the partner profile identifiers go into the partner data, and the full
        // identifier details go into TradingPartnerDetails. If no identifier matches, the alias
        // field stays unset.
        tradingPartnerData.setTypeSystemVersion(createAgreementRequest.getSelectedPartnerProfileTypeSystemVersionId());
        for (Identifier identifier : partnerProfileData.getIdentifiers()) {
            if (identifier.getId().equals(createAgreementRequest.getPartnerProfileTypeSystemIdentifierOnPartnerProfileSide())) {
                tradingPartnerData.setAliasForIdentifierInOwnTS(buildAliasWrapper(identifier.getAlias()));
                break;
            }
        }
        // The partner profile identifiers are searched with the company type system's partner-side
        // id, giving the alias of the company identifier as the partner knows it.
        for (Identifier identifier : partnerProfileData.getIdentifiers()) {
            if (identifier.getId().equals(createAgreementRequest.getCompanyTypeSystemIdentifierOnPartnerProfileSide())) {
                tradingPartnerData.setAliasForIdentifierInCompanyTS(buildAliasWrapper(identifier.getAlias()));
                break;
            }
        }
        // The contact person role alias is always empty, matching the empty contact person on both
        // the company and the details side.
        tradingPartnerData.setAliasForContactPersonRole(buildAliasWrapper(""));
        return tradingPartnerData;
    }

    /**
     * Wraps a single alias string in AliasWrapper's properties holder, the shape every alias field
     * here expects. An empty string is stored as given.
     */
    private static AliasWrapper buildAliasWrapper(String aliasValue) {
        AliasWrapper alias = new AliasWrapper();
        AliasWrapper.AliasProperties ap = new AliasWrapper.AliasProperties();
        ap.setAlias(aliasValue);
        alias.setProperties(ap);
        return alias;
    }

    /**
     * The partner profile's name and short name identify the trading partner. The system instance
     * and identifiers are filled from the request and from the partner profile data.
     */
    private static TradingPartnerDetails buildTradingPartnerDetails(
        CreateAgreementRequest createAgreementRequest,
        TrackedObject partnerProfile,
        PartnerProfileData partnerProfileData,
        boolean hasCommunicationPartner
    ) {
        TradingPartnerDetails tradingPartnerDetails = new TradingPartnerDetails();
        tradingPartnerDetails.setIdForTradingPartner(
            IdWrapper.createFromIdAndLabelShortName(
                partnerProfile.getName(),
                partnerProfile.getDeserializedAdditionalData().getTpmBusinessEntityShortName()
            )
        );
        // With a communication partner, id and name are blanked and only the purpose of the
        // selected system is kept; the system id goes into CommunicationPartnerData instead.
        if (hasCommunicationPartner) {
            tradingPartnerDetails.setIdForSystemInstance(
                IdWrapper.createFromIdAndLabelNameAndLabelPurpose(
                    "",
                    "",
                    createAgreementRequest.getSelectedPartnerProfileSystem().getPurpose()
                )
            );
        } else {
            tradingPartnerDetails.setIdForSystemInstance(
                IdWrapper.createFromIdAndLabelNameAndLabelPurpose(
                    createAgreementRequest.getSelectedPartnerProfileSystem().getId(),
                    createAgreementRequest.getSelectedPartnerProfileSystem().getName(),
                    createAgreementRequest.getSelectedPartnerProfileSystem().getPurpose()
                )
            );
        }
        // The same partner-side id that picks the alias in buildTradingPartnerData picks the full
        // sender identifier here, so the alias and the sender identifier come from one identifier.
        for (Identifier identifier : partnerProfileData.getIdentifiers()) {
            if (identifier.getId().equals(createAgreementRequest.getPartnerProfileTypeSystemIdentifierOnPartnerProfileSide())) {
                tradingPartnerDetails.setIdForSenderIdentifier(
                    IdWrapper.createFromIdAndLabelNameAndLabelSchemaCodeAndLabelSchemaNameAndLabelAlias(
                        identifier.getId(),
                        identifier.getDisplayName(),
                        identifier.getSchemeCode(),
                        identifier.getSchemeName(),
                        identifier.getAlias()
                    )
                );
                break;
            }
        }
        // The receiver identifier comes from the partner profile identifier matching the company
        // type system's partner-side id, mirroring the alias lookup in buildTradingPartnerData.
        for (Identifier identifier : partnerProfileData.getIdentifiers()) {
            if (identifier.getId().equals(createAgreementRequest.getCompanyTypeSystemIdentifierOnPartnerProfileSide())) {
                tradingPartnerDetails.setIdForReceiverIdentifier(
                    IdWrapper.createFromIdAndLabelNameAndLabelSchemaCodeAndLabelSchemaNameAndLabelAlias(
                        identifier.getId(),
                        identifier.getDisplayName(),
                        identifier.getSchemeCode(),
                        identifier.getSchemeName(),
                        identifier.getAlias()
                    )
                );
                break;
            }
        }
        tradingPartnerDetails.setIdForContactPerson(new IdWrapper(""));
        return tradingPartnerDetails;
    }

    /**
     * Called only when a communication partner exists. Its name and displayed name identify it,
     * and it takes over the selected partner system id that the trading partner details leave
     * blank.
     */
    private static CommunicationPartnerData buildCommunicationPartnerData(
        CreateAgreementRequest createAgreementRequest,
        TrackedObject communicationPartner
    ) {
        CommunicationPartnerData communicationPartnerData = new CommunicationPartnerData();
        communicationPartnerData.setIdForTradingPartner(
            IdWrapper.createFromIdAndLabelName(
                communicationPartner.getName(),
                communicationPartner.getDisplayedName()
            )
        );
        communicationPartnerData.setIdForSystemInstance(
            IdWrapper.createFromId(createAgreementRequest.getSelectedPartnerProfileSystem().getId())
        );
        return communicationPartnerData;
    }

    /**
     * The option is always "Copy". A selected scenario with object id S gives transaction ids [S];
     * no scenario gives an empty list, not null.
     */
    private static TransactionOption buildTransactionOptions(CreateAgreementRequest createAgreementRequest) {
        TransactionOption transactionOption = new TransactionOption();
        transactionOption.setOption("Copy");
        if (createAgreementRequest.getSelectedB2BScenario() != null) {
            transactionOption.setTransactionIds(
                Collections.singletonList(
                    createAgreementRequest.getSelectedB2BScenario().getObjectId()
                )
            );
        } else {
            transactionOption.setTransactionIds(Collections.emptyList());
        }
        return transactionOption;
    }

    /**
     * An inbound scenario makes the company "REACTOR"; any other direction, or no scenario at all,
     * makes it "INITIATOR".
     */
    private static String companyRole(CreateAgreementRequest createAgreementRequest) {
        return isInbound(createAgreementRequest)
            ? "REACTOR"
            : "INITIATOR";
    }

    /**
     * Always the opposite of companyRole: an inbound scenario gives "INITIATOR", and outbound or
     * missing gives "REACTOR".
     */
    private static String tradingPartnerRole(CreateAgreementRequest createAgreementRequest) {
        return isInbound(createAgreementRequest)
            ? "INITIATOR"
            : "REACTOR";
    }

    /**
     * The null check means a request without a selected scenario counts as not inbound, so it gets
     * the outbound roles.
     */
    private static boolean isInbound(CreateAgreementRequest createAgreementRequest) {
        B2BScenario selectedB2BScenario = createAgreementRequest.getSelectedB2BScenario();
        return selectedB2BScenario != null
            && selectedB2BScenario.getDirection() == B2BScenarioInAgreementTemplate.Direction.INBOUND;
    }
}
