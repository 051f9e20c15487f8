/*
 * Holds the options for one migration request and checks them in validate, which reports problems
 * on the Validator the caller passes in.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BMigrationRequestData implements Serializable {

    private boolean createGenericMapping;
    private String genericPostfix;


    private boolean useGenericMapping;
    private String b2bMigrationItemIdForWhichGenericMappingWasCreated;

    private CreateAgreementRequest createAgreementRequest;

    /**
     * Only the branch for a missing createAgreementRequest calls throwIfAtLeastOneErrorRegistered,
     * so on other paths the caller decides when collected errors are raised.
     */
    public void validate(Validator<IllegalArgumentException> validator) {
        validator.requireObjectIsNotNull(createAgreementRequest, "createAgreementRequest must be defined");
        // Every later check reads from createAgreementRequest, so continuing without it would
        // throw a NullPointerException.
        if (createAgreementRequest == null) {
            // if createAgreementRequest is not defined, then we can stop validation
            validator.throwIfAtLeastOneErrorRegistered();
            return;
        }
        validator.requireStringIsNotBlank(createAgreementRequest.getSelectedAgreementTemplateId(), "selectedAgreementTemplateId must be defined");
        // A generic mapping needs only the postfix and skips the nested request's own validate;
        // otherwise the nested request checks itself on the same validator.
        if (this.createGenericMapping) {
            validator.requireObjectIsNotNull(genericPostfix, "genericPostfix must be defined");
        } else {
            createAgreementRequest.validate(validator);
        }

        // This is checked apart from createGenericMapping, so both flags may be set and each adds
        // its own requirement.
        if (useGenericMapping) {
            validator.requireObjectIsNotNull(b2bMigrationItemIdForWhichGenericMappingWasCreated, "b2bMigrationItemIdForWhichGenericMappingWasCreated must be defined");
        }
    }

}
