package com.garravan.irt.service.agreement.api;

import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;

/**
 * Represents an API for managing agreement action processes.
 * <p>
 * This interface defines the contract for executing agreement action processes,
 * which involve activating, deactivating, updating, or deleting agreements.
 * </p>
 */
public interface AgreementActionManagementProcessApi {

    /**
     * Executes an agreement action process based on the given request.
     * <p>
     * This method processes the agreement action defined in the {@link AgreementActionProcessRequest}
     * (activate, deactivate, update, or delete).
     * </p>
     *
     * @param agreementActionProcessRequest The request containing the details of the agreement action process.
     * @return The result of running the agreement action process.
     */
    String runAgreementActionProcess(AgreementActionProcessRequest agreementActionProcessRequest);
}
