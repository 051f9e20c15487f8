/*
 * Reads and writes the Partner Directory parameters of one CPI agent through its public API. Every
 * public method first resolves the agent into a request context, which fails unless the agent
 * exists in the organization and is a CPI agent, and then works only through that context. Writes
 * validate the request, then send POST for a new parameter or PUT for an existing one to the
 * string or binary entity set; deletes first look up which of the two sets holds the key.
 * submitPartnerDirectoryParameters combines both and decides between create and update per
 * parameter by querying it first.
 */
package com.garravan.irt.changetracking;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterBatchRequest;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Reads and maintains the string and binary parameters of the Partner Directory of a CPI agent
 * (public API /api/v1/StringParameters and /api/v1/BinaryParameters).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryParametersService {

    /**
     * Partners that SAP Trading Partner Management creates carry this prefix in their id.
     */
    private static final String SAP_TPM_PID_PREFIX = "SAP_TPM";

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final PartnerDirectoryClient partnerDirectoryClient;
    /**
     * Used for raw JSON writes and deletes; all reads go through partnerDirectoryClient.
     */
    private final IntegrationRestClient integrationRestClient;

    /**
     * All string parameters and binary parameter metadata of the agent; parameters of TPM partners
     * only when fetchSapTpmPid is set.
     */
    public List<PartnerDirectoryParameter> retrievePartnerDirectoryParameters(boolean fetchSapTpmPid, String agentId, String organizationId, boolean batchMode) {
        RequestContext requestContext = createRequestContext(agentId, organizationId, batchMode);
        List<PartnerDirectoryParameter> parameters = new ArrayList<>();
        // An empty filter request fetches all parameters; binary parameters contribute metadata
        // only, not their content.
        parameters.addAll(partnerDirectoryClient.retrieveStringParameters(requestContext, new PartnerDirectoryParameterFilterRequest()));
        parameters.addAll(partnerDirectoryClient.retrieveBinaryParametersMetadata(requestContext, new PartnerDirectoryParameterFilterRequest()));
        if (!fetchSapTpmPid) {
            // Filtering happens after the download, by partner id prefix; a null pid is kept
            // because StringUtils.startsWith returns false for null.
            parameters.removeIf(parameter -> StringUtils.startsWith(parameter.getPid(), SAP_TPM_PID_PREFIX));
        }
        return parameters;
    }

    public void createPartnerDirectoryParameter(PartnerDirectoryParameterRequest request, String userTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#createPartnerDirectoryParameter: request={}, user={}", request, userTechnicalId);
        // Validation runs before the agent lookup, so a malformed request fails without any
        // database or remote call.
        validate(request);
        saveParameter(createRequestContext(request.getAgentId(), organizationId, batchMode), request, true);
    }

    public void updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest request, String userTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#updatePartnerDirectoryParameter: request={}, user={}", request, userTechnicalId);
        validate(request);
        // Same as create except that the parameter is addressed by key in the path, sent with PUT,
        // and pid and id are left out of the body.
        saveParameter(createRequestContext(request.getAgentId(), organizationId, batchMode), request, false);
    }

    public void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> keys, String agentId, String organizationId, boolean batchMode) {
        log.debug("#deletePartnerDirectoryParameters: keys={}, agentId={}", keys, agentId);
        // Keys are handled one by one; a missing key throws, and keys deleted before it stay
        // deleted.
        deleteParameters(createRequestContext(agentId, organizationId, batchMode), keys);
    }

    /**
     * Saves every parameter of the batch (created when it does not exist yet, updated otherwise),
     * then deletes the listed keys.
     */
    public void submitPartnerDirectoryParameters(PartnerDirectoryParameterBatchRequest batchRequest, String userTechnicalId, String agentId,
                                                 String organizationId, boolean batchMode) {
        log.debug("#submitPartnerDirectoryParameters: request={}, user={}, agentId={}", batchRequest, userTechnicalId, agentId);
        // All parameters are validated up front, so one invalid entry stops the whole batch before
        // anything is written.
        batchRequest.getParametersToSave().forEach(PartnerDirectoryParametersService::validate);
        RequestContext requestContext = createRequestContext(agentId, organizationId, batchMode);
        for (PartnerDirectoryParameterRequest request : batchRequest.getParametersToSave()) {
            // One lookup per parameter decides the method: found means PUT, not found means POST.
            boolean exists = !retrieveByKey(requestContext, request.getType(), request.getPid(), request.getId()).isEmpty();
            saveParameter(requestContext, request, !exists);
        }
        // Deletions run after all saves, so a key that is both saved and deleted in one batch ends
        // up deleted.
        deleteParameters(requestContext, batchRequest.getParametersToDelete());
    }

    private void saveParameter(RequestContext requestContext, PartnerDirectoryParameterRequest request, boolean create) {
        boolean binary = TrackedObjectType.BINARY_PARAMETER.equals(request.getType());
        Map<String, Object> body = new LinkedHashMap<>();
        // Pid and Id go into the body only on create; on update the key travels in the URL path.
        if (create) {
            body.put("Pid", request.getPid());
            body.put("Id", request.getId());
        }
        if (binary) {
            body.put("ContentType", request.getContentType());
            // Binary content is sent Base64 encoded, and a null payload or string value becomes an
            // empty string instead of a JSON null.
            body.put("Value", request.getPayload() == null ? "" : Base64.getEncoder().encodeToString(request.getPayload()));
        } else {
            body.put("Value", StringUtils.defaultString(request.getValue()));
        }
        String entitySet = binary ? "/BinaryParameters" : "/StringParameters";
        String path = create ? entitySet : entitySet + buildKeyPredicate(request.getPid(), request.getId());
        integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, create ? HttpMethod.POST : HttpMethod.PUT, path, body);
    }

    /**
     * A key names either a string or a binary parameter; the one that exists is deleted.
     */
    private void deleteParameters(RequestContext requestContext, List<PartnerDirectoryParameterKey> keys) {
        for (PartnerDirectoryParameterKey key : keys) {
            // String parameters are checked first, and the binary set is queried only when no
            // string parameter has that key, so a key present in both deletes only the string one.
            boolean string = !retrieveByKey(requestContext, TrackedObjectType.STRING_PARAMETER, key.getPid(), key.getId()).isEmpty();
            boolean binary = !string && !retrieveByKey(requestContext, TrackedObjectType.BINARY_PARAMETER, key.getPid(), key.getId()).isEmpty();
            if (!string && !binary) {
                throw new ApplicationException(String.format("Partner directory parameter %s of partner %s is not found", key.getId(), key.getPid()));
            }
            integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.DELETE,
                (string ? "/StringParameters" : "/BinaryParameters") + buildKeyPredicate(key.getPid(), key.getId()), null);
        }
    }

    private List<PartnerDirectoryParameter> retrieveByKey(RequestContext requestContext, TrackedObjectType type, String pid, String id) {
        // Filters on a single pid and id pair; the type picks the binary or string client method,
        // and any type other than binary is treated as string.
        PartnerDirectoryParameterFilterRequest filterRequest = new PartnerDirectoryParameterFilterRequest(
            List.of(new PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey(pid, id)));
        return TrackedObjectType.BINARY_PARAMETER.equals(type)
            ? partnerDirectoryClient.retrieveBinaryParametersMetadata(requestContext, filterRequest)
            : partnerDirectoryClient.retrieveStringParameters(requestContext, filterRequest);
    }

    private static String buildKeyPredicate(String pid, String id) {
        // Both parts pass through encodeKey before being placed inside the quoted OData key
        // predicate.
        return String.format("(Pid='%s',Id='%s')", IntegrationRestClient.encodeKey(pid), IntegrationRestClient.encodeKey(id));
    }

    private static void validate(PartnerDirectoryParameterRequest request) {
        // Blank covers null, empty and whitespace-only values.
        if (StringUtils.isBlank(request.getPid()) || StringUtils.isBlank(request.getId())) {
            throw new ApplicationException("Partner id and parameter id of a partner directory parameter must be set");
        }
        if (!TrackedObjectType.STRING_PARAMETER.equals(request.getType()) && !TrackedObjectType.BINARY_PARAMETER.equals(request.getType())) {
            throw new ApplicationException(String.format("Unexpected partner directory parameter type %s", request.getType()));
        }
    }

    /**
     * Shared by all public methods; the platform check keeps agents of other platforms from
     * reaching the partner directory calls.
     */
    private RequestContext createRequestContext(String agentId, String organizationId, boolean batchMode) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent %s is not found", agentId));
        }
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("Partner directory is available only for CPI agents, agent %s is not", agent.getSystemId()));
        }
        return requestContextCreationService.createRequestContext(agent);
    }
}
