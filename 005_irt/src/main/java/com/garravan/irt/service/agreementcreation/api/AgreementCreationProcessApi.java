package com.garravan.irt.service.agreementcreation.api;

import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;

/**
 * Entry point for running the agreement-creation process.
 */
public interface AgreementCreationProcessApi {

    /**
     * Request fields and their validation rules are defined by AgreementCreationProcessRequest.
     */
    String runAgreementCreationProcess(AgreementCreationProcessRequest request);

}
