/*
 * Carries the settings for checking a migration of a single operation mapping, including an
 * optional B2B mode with agreement data. validate picks one of two rule sets by b2bMode. B2B mode
 * checks the nested B2BMigrationRequestData and its agreement request. Otherwise only
 * iflowTrackedObjectId is required. Failed checks are registered on one Validator, and
 * throwIfAtLeastOneErrorRegistered is called at the end, or earlier where a nested object is null.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class OperationMappingMigrationCheckRequest extends AbstractProcessRequest {

    private String operationMappingId;
    private String cpiAgentId;
    private String iflowTrackedObjectId;
    private List<CpiResource> cpiResources;
    private boolean embedOperationMappingAsLocalProcess;
    private boolean replaceExistingLocalProcess;
    private boolean b2bMode;
    private B2BMigrationRequestData b2bMigrationRequestData;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationCheckRequest is not valid: ");

        validateCommonParams(validator);

        validator.requireStringIsNotBlank(operationMappingId, "operationMappingId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");

        if (b2bMode) {
            validator.requireObjectIsNotNull(b2bMigrationRequestData, "b2bMigrationRequestData must be defined");
            // The checks below dereference b2bMigrationRequestData, so a null value makes it throw
            // early with what is registered so far. The return keeps the following lines from
            // running.
            if (b2bMigrationRequestData == null) {
                validator.throwIfAtLeastOneErrorRegistered();
                return;
            }
            validator.requireObjectIsNotNull(b2bMigrationRequestData.getCreateAgreementRequest(), "createAgreementRequest must be defined");
            // Same early exit for the agreement request, which every remaining B2B check reads
            // from.
            if (b2bMigrationRequestData.getCreateAgreementRequest() == null) {
                validator.throwIfAtLeastOneErrorRegistered();
                return;
            }
            validator.requireStringIsNotBlank(b2bMigrationRequestData.getCreateAgreementRequest().getSelectedAgreementTemplateGroupId(), "selectedAgreementTemplateGroupId must be defined");
            validator.requireStringIsNotBlank(b2bMigrationRequestData.getCreateAgreementRequest().getSelectedAgreementTemplateId(), "selectedAgreementTemplateId must be defined");
            // Creating a generic mapping needs only genericPostfix. A partner-specific agreement
            // instead needs both the id and the object of the partner profile system and of the
            // company system, plus the partner profile group id.
            if (b2bMigrationRequestData.isCreateGenericMapping()) {
                validator.requireObjectIsNotNull(b2bMigrationRequestData.getGenericPostfix(), "genericPostfix must be defined");
            } else {
                validator.requireStringIsNotBlank(b2bMigrationRequestData.getCreateAgreementRequest().getSelectedPartnerProfileGroupId(), "selectedPartnerProfileGroupId must be defined");
                validator.requireStringIsNotBlank(b2bMigrationRequestData.getCreateAgreementRequest().getSelectedCompanySystemId(), "selectedCompanySystemId must be defined");
                validator.requireObjectIsNotNull(b2bMigrationRequestData.getCreateAgreementRequest().getSelectedCompanySystem(), "selectedCompanySystem must be defined");
                validator.requireStringIsNotBlank(b2bMigrationRequestData.getCreateAgreementRequest().getSelectedPartnerProfileSystemId(), "selectedPartnerProfileSystemId must be defined");
                validator.requireObjectIsNotNull(b2bMigrationRequestData.getCreateAgreementRequest().getSelectedPartnerProfileSystem(), "selectedPartnerProfileSystem must be defined");
            }
            // Checked independently of createGenericMapping. Reusing a generic mapping needs the
            // id of the item it was created for.
            if (b2bMigrationRequestData.isUseGenericMapping()) {
                validator.requireObjectIsNotNull(b2bMigrationRequestData.getB2bMigrationItemIdForWhichGenericMappingWasCreated(), "b2bMigrationItemIdForWhichGenericMappingWasCreated must be defined");
            }
        } else {
            // Outside B2B mode the tracked iflow id is the only extra requirement, and it is not
            // checked in B2B mode.
            validator.requireStringIsNotBlank(iflowTrackedObjectId, "iflowTrackedObjectId must be defined");
        }

        validator.throwIfAtLeastOneErrorRegistered();
    }
}
