/*
 * Contract for the partner directory: it creates, updates, reads and deletes parameters and
 * alternative partners for an agent. The request-building method produces the request type that
 * the create, update and alternative-partner methods accept. The create and update calls also take
 * a partner id and an all-tenants flag. A separate method rewrites an interface determination
 * payload for a target landscape.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;

import java.util.List;
import java.util.Optional;

public interface PartnerDirectoryParametersServiceFacade {

    /**
     * Takes the same four arguments as the create method below, so callers can choose update or
     * create from the same request object.
     */
    PartnerDirectoryParameter updatePartnerDirectoryParameter(
        PartnerDirectoryParameterRequest parameterRequest,
        Agent agent,
        String partnerId,
        boolean isForAllTenants
    );


    PartnerDirectoryParameter createPartnerDirectoryParameter(
        PartnerDirectoryParameterRequest parameterRequest,
        Agent agent,
        String partnerId,
        boolean isForAllTenants
    );


    /**
     * Results are wrapped in Optional, so callers must handle the case where no parameter is
     * found, for binary, string and alternative-partner lookups alike.
     */
    Optional<PartnerDirectoryParameter> retrieveBinaryParameter(
        String parameterId, String partnerId, Agent agent
    );

    /**
     * Looks up a parameter by group id rather than by partner id.
     */
    Optional<PartnerDirectoryParameter> retrieveStringParameter(
        String parameterId, String groupId, Agent agent
    );

    Optional<AlternativePartner> retrieveAlternativePartner(
        String parameterId, String partnerId, String cloudPartnerId, Agent agent
    );


    /**
     * Builds a request from raw payload bytes together with a namespace, parameter id, tracked
     * object and transport request id.
     */
    PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(
        String namespace,
        String parameterId,
        byte[] payload,
        TrackedObject trackedObject,
        String transportRequestId
    );

    void createAlternativePartner(PartnerDirectoryParameterRequest parameterRequest, Agent agent, String partnerId, boolean isForAllTenants);

    /**
     * Takes the new payload bytes and the list of tenants in the transport, and returns the
     * payload as a byte array.
     */
    byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(
        Landscape targetLandscape, byte[] newPayload, List<String> tenantsForTransport
    );

    /**
     * Deletes by a list of composite keys scoped by project and workspace, with no agent argument.
     */
    void deletePartnerDirectoryParameters(
        List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys,
        String projectId,
        String workspaceId,
        boolean isForAllTenants
    );
}
