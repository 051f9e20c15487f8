/*
 * Request bean that wraps the check request of an operation mapping migration together with the
 * common process parameters inherited from AbstractProcessRequest.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Starts the migration of a PI operation mapping after its check request passed.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class OperationMappingMigrationRequest extends AbstractProcessRequest {

    private OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    /**
     * Checks the common parameters and the presence of the check request, then reports the errors
     * found together in one IllegalArgumentException with a shared prefix. Only after that does it
     * validate the nested check request.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationRequest is not valid: ");
        validateCommonParams(validator);
        validator.requireObjectIsNotNull(operationMappingMigrationCheckRequest, "operationMappingMigrationCheckRequest must be defined");
        // Throwing here keeps a null check request from reaching the nested validate call below.
        validator.throwIfAtLeastOneErrorRegistered();
        operationMappingMigrationCheckRequest.validate();
    }
}
