/*
 * Immutable deployment request carrying the operation data and who asked for it. validate collects
 * every error before throwing, and the id generated on construction is what execute returns to the
 * caller.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.ToString;

/**
 * A deployment request with who started it; the request id is generated here and becomes the
 * process id.
 */
@Getter
@ToString
public class DeploymentProcessRequest implements Serializable {

    /**
     * A new random id is generated for each instance, so two requests never share one.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final DeploymentRequestDto businessData;
    private final String currentUserName;
    private final String currentUserTechnicalId;
    private final String organizationId;
    /**
     * Passed on as the batchMode flag to the data access calls during deployment.
     */
    private final boolean useBatchSqlSession;

    public DeploymentProcessRequest(DeploymentRequestDto businessData, String currentUserName, String currentUserTechnicalId,
                                    String organizationId, boolean useBatchSqlSession) {
        this.businessData = businessData;
        this.currentUserName = currentUserName;
        this.currentUserTechnicalId = currentUserTechnicalId;
        this.organizationId = organizationId;
        this.useBatchSqlSession = useBatchSqlSession;
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = Validator.requestValidator(true);
        validator.requireObjectIsNotNull(businessData, "Deployment request must be defined");
        // The null check keeps a missing body from causing a NullPointerException, while the error
        // already registered for it is still reported.
        if (businessData != null) {
            businessData.validate(validator);
        }
        validator.requireStringIsNotBlank(organizationId, "Organization id must be defined");
        // Throws one IllegalArgumentException covering all registered errors, so a caller sees
        // every problem at once.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
