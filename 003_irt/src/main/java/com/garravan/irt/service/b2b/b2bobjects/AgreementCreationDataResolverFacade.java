package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;

/**
 * Gathers every input needed to create an agreement into one AgreementCreationContext. The
 * displayed TPM agreement name is passed apart from the request.
 */
public interface AgreementCreationDataResolverFacade {

    /**
     * Gets all data required for agreement creation such as references to tracked objects, to the agreement template body, etc.
     *
     * @param createAgreementRequest with references to tracked objects and Communication Partner data
     * @param subaccountId of the CTT subaccount where agreement creation is performed
     * @param requestContext object that holds information about CTT user making the request
     * @param tpmAgreementDisplayedName is a displayed name of agreement that would be created on a TPM side
     * @return object of {@link AgreementCreationContext} class that contains all data mentioned above
     */
    AgreementCreationContext resolveAgreementCreationContext(
            CreateAgreementRequest createAgreementRequest,
            String subaccountId,
            RequestContext requestContext,
            String tpmAgreementDisplayedName
    );
}
