/*
 * Holds a user's choices for creating a trading agreement: company and partner-profile groups,
 * systems, type systems and identifiers, the agreement template, a B2B scenario, two channels, an
 * optional existing MAG and three iFlow selection modes. Lombok generates the accessors and
 * toString, and three extra getters expose the ids of the scenario and the two channels. validate
 * passes the field rules to the supplied Validator, so callers should fill the request first and
 * then call it before using it.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.irt.common.util.Validator;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class CreateAgreementRequest implements Serializable {

    /**
     * validate requires all of these group ids except selectedCommunicationPartnerGroupId.
     */
    private String selectedCompanyOrSubsidiaryGroupId;
    private String selectedAgreementTemplateId;
    private String selectedAgreementTemplateGroupId;
    private String selectedPartnerProfileGroupId;
    private String selectedCommunicationPartnerGroupId;

    /**
     * The system id and the System object are separate fields, and validate requires both, so a
     * caller has to set them together.
     */
    private String selectedCompanySystemId;
    private com.garravan.integration.tpm.entity.trading.System selectedCompanySystem;
    private String selectedCompanyTypeSystemId;
    private String selectedCompanyTypeSystemVersionId;
    private String companyTypeSystemIdentifierOnCompanySide;

    private String selectedPartnerProfileSystemId;
    private com.garravan.integration.tpm.entity.trading.System selectedPartnerProfileSystem;
    private String selectedPartnerProfileTypeSystemId;
    private String selectedPartnerProfileTypeSystemVersionId;
    /**
     * Each side's type system has an identifier on both the company side and the partner-profile
     * side, and validate requires all four.
     */
    private String partnerProfileTypeSystemIdentifierOnPartnerProfileSide;
    private String partnerProfileTypeSystemIdentifierOnCompanySide;
    private String companyTypeSystemIdentifierOnPartnerProfileSide;

    /**
     * These are stored as objects, and the id getters below derive their ids from them.
     */
    private B2BScenario selectedB2BScenario;
    private Channel selectedCompanyChannel;
    private Channel selectedPartnerProfileChannel;

    /**
     * When this is true, existingMagId must be non-empty and customIFlowMode must stay NONE.
     */
    private boolean useExistingMag;
    private String existingMagId;

    /**
     * Each iFlow mode defaults to NONE, which needs no technical name. REUSE or COPY requires the
     * matching existing technical name.
     */
    private IFlowSelectionMode customIFlowMode = IFlowSelectionMode.NONE;
    private String existingCustomIFlowTechnicalName;

    private IFlowSelectionMode preIFlowMode = IFlowSelectionMode.NONE;
    private String existingPreIFlowTechnicalName;

    private IFlowSelectionMode postIFlowMode = IFlowSelectionMode.NONE;
    private String existingPostIFlowTechnicalName;

    /**
     * validate does not check this flag.
     */
    private boolean activateAgreement;

    /**
     * Returns null instead of throwing when no scenario is set, so it can be called before
     * validate has run.
     */
    public String getSelectedB2bScenarioId() {
        return selectedB2BScenario != null ? selectedB2BScenario.getObjectId() : null;
    }

    public String getSelectedCompanyChannelId() {
        return selectedCompanyChannel != null ? selectedCompanyChannel.getId() : null;
    }

    public String getSelectedPartnerProfileChannelId() {
        return selectedPartnerProfileChannel != null ? selectedPartnerProfileChannel.getId() : null;
    }

    /**
     * Checks run in field order. Whether the first failure stops the run or failures are gathered
     * depends on the Validator passed in.
     */
    public void validate(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(selectedCompanyOrSubsidiaryGroupId, "selectedCompanyOrSubsidiaryGroupId must be defined");
        validator.requireStringIsNotBlank(selectedAgreementTemplateGroupId, "selectedAgreementTemplateGroupId must be defined");
        validator.requireStringIsNotBlank(selectedAgreementTemplateId, "selectedAgreementTemplateId must be defined");
        validator.requireStringIsNotBlank(selectedPartnerProfileGroupId, "selectedPartnerProfileGroupId must be defined");
        validator.requireStringIsNotBlank(selectedCompanySystemId, "selectedCompanySystemId must be defined");
        validator.requireObjectIsNotNull(selectedCompanySystem, "selectedCompanySystem must be defined");
        validator.requireStringIsNotBlank(selectedCompanyTypeSystemId, "selectedCompanyTypeSystemId must be defined");
        validator.requireStringIsNotBlank(selectedCompanyTypeSystemVersionId, "selectedCompanyTypeSystemVersionId must be defined");
        validator.requireStringIsNotBlank(companyTypeSystemIdentifierOnCompanySide, "companyTypeSystemIdentifierOnCompanySide must be defined");
        validator.requireStringIsNotBlank(selectedPartnerProfileSystemId, "selectedPartnerProfileSystemId must be defined");
        validator.requireObjectIsNotNull(selectedPartnerProfileSystem, "selectedPartnerProfileSystem must be defined");
        validator.requireStringIsNotBlank(selectedPartnerProfileTypeSystemId, "selectedPartnerProfileTypeSystemId must be defined");
        validator.requireStringIsNotBlank(selectedPartnerProfileTypeSystemVersionId, "selectedPartnerProfileTypeSystemVersionId must be defined");
        validator.requireStringIsNotBlank(partnerProfileTypeSystemIdentifierOnPartnerProfileSide, "partnerProfileTypeSystemIdentifierOnPartnerProfileSide must be defined");
        validator.requireStringIsNotBlank(partnerProfileTypeSystemIdentifierOnCompanySide, "partnerProfileTypeSystemIdentifierOnCompanySide must be defined");
        validator.requireStringIsNotBlank(companyTypeSystemIdentifierOnPartnerProfileSide, "companyTypeSystemIdentifierOnPartnerProfileSide must be defined");
        validator.requireObjectIsNotNull(selectedB2BScenario, "selectedB2BScenario must be defined");
        validator.requireObjectIsNotNull(selectedCompanyChannel, "selectedCompanyChannel must be defined");
        validator.requireObjectIsNotNull(selectedPartnerProfileChannel, "selectedPartnerProfileChannel must be defined");
        // The rule is the implication !a || b, so when useExistingMag is false the id may be null.
        // It uses isNotEmpty, so a whitespace-only id passes here, unlike the blank checks above.
        validator.requireConditionIsMet(() -> !useExistingMag || StringUtils.isNotEmpty(existingMagId), "existingMagId must be defined if useExistingMag is true");
        // The rule tests != NONE instead of naming REUSE and COPY. For example, mode COPY with the
        // name "" fails, because isNotEmpty("") is false.
        validator.requireConditionIsMet(() -> customIFlowMode == IFlowSelectionMode.NONE || StringUtils.isNotEmpty(existingCustomIFlowTechnicalName), "existingCustomIFlowTechnicalName must be defined when customIFlowMode is REUSE or COPY");
        // A custom iFlow mode and an existing MAG exclude each other. NONE with useExistingMag
        // true passes, and REUSE with it false passes.
        validator.requireConditionIsMet(() -> customIFlowMode == IFlowSelectionMode.NONE || !useExistingMag, "customIFlowMode and useExistingMag must not be active simultaneously");
        // The pre and post modes follow the same name rule but, unlike the custom mode, do not
        // conflict with useExistingMag.
        validator.requireConditionIsMet(() -> preIFlowMode == IFlowSelectionMode.NONE || StringUtils.isNotEmpty(existingPreIFlowTechnicalName), "existingPreIFlowTechnicalName must be defined when preIFlowMode is REUSE or COPY");
        validator.requireConditionIsMet(() -> postIFlowMode == IFlowSelectionMode.NONE || StringUtils.isNotEmpty(existingPostIFlowTechnicalName), "existingPostIFlowTechnicalName must be defined when postIFlowMode is REUSE or COPY");
    }
}
