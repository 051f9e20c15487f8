/*
 * Carries out security content operations (user credentials, OAuth2 client credentials and secure
 * parameters) that arrive as the Camel message body wrapped in a SecurityContentManagementProcess.
 * For create, update and delete, it loads the agent by id, builds a RequestContext from it, and
 * hands the work to SecurityContentObjectsService. Before a create or update, the DTO becomes a
 * typed integration request with its secret field decrypted. After a create or update, a
 * NEW_VERSION change record dated with the deployment time is inserted. A separate transactional
 * method stores a credential against the latest tracked version of a named object.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.OAuth2ClientCredentialsRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecureParameterRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.UserCredentialsRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.SecurityContentObjectsService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Collections;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class SecurityContentManagementService {

    private final AgentDao agentDao;
    private final SecurityContentCredentialDao securityContentCredentialDao;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;
    private final SecurityContentObjectsService securityContentObjectsService;

    public void submitSecurityContentObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("submitSecurityContentObject: submitSecurityContentObject = {}", securityContentManagementProcess);

        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        final SecurityContentRequestDto securityContentRequestDto = securityContentManagementProcessRequest.getSecurityContentRequestDto();
        // The agent id is taken from the process request, not from the DTO, and decides which
        // RequestContext the integration calls use.
        Agent agent = agentDao.getById(securityContentManagementProcessRequest.getAgentId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        TrackedObjectType objectType = securityContentRequestDto.getObjectType();
        final SecurityContentRequest securityContentRequest;
        // A null object type makes the switch itself throw NullPointerException before the default
        // branch is reached.
        switch (objectType) {
            case USER_CREDENTIALS:
                // Each cast requires the DTO's runtime class to match its declared object type; a
                // mismatch throws ClassCastException before any remote call is made.
                securityContentRequest = buildUserCredentialsRequest((UserCredentialsRequestDto) securityContentRequestDto);
                break;
            case OAUTH2_CLIENT_CREDENTIALS:
                securityContentRequest = buildOAuth2ClientCredentialsRequest((OAuth2ClientCredentialsRequestDto) securityContentRequestDto);
                break;
            case SECURE_PARAMETER:
                securityContentRequest = buildSecureParameterRequest((SecureParameterRequestDto) securityContentRequestDto);
                break;
            default:
                // Any other tracked object type is rejected here, so only these three kinds can be
                // created or updated through this method.
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        }

        final SecurityContent securityContent;
        // Only CREATE and UPDATE are handled; any other operation value throws, and the request
        // built above is then discarded.
        switch (securityContentRequestDto.getOperation()) {
            case CREATE:
                securityContent = securityContentObjectsService.createSecurityContentObject(requestContext, securityContentRequest, objectType);
                break;
            case UPDATE:
                securityContent = securityContentObjectsService.updateSecurityContentObject(requestContext, securityContentRequest, objectType);
                break;
            default:
                throw new ApplicationException(String.format("Unexpected operation: %s", securityContentRequestDto.getOperation()));
        }

        // Runs only after the create or update call has returned, and uses the returned deployment
        // date as the change date, so a call that throws leaves no change record behind.
        createObjectVersionChangedByGarravan(securityContentManagementProcessRequest, securityContent.getDeployedOn());
    }

    /**
     * Needs only the name and type from the DTO, builds no typed request, and writes no change
     * record afterwards.
     */
    public void deleteSecurityContentObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("deleteSecurityContentObject: securityContentManagementProcess = {}", securityContentManagementProcess);

        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        final SecurityContentRequestDto securityContentRequestDto = securityContentManagementProcessRequest.getSecurityContentRequestDto();
        Agent agent = agentDao.getById(securityContentManagementProcessRequest.getAgentId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        securityContentObjectsService.deleteSecurityContentObject(requestContext, securityContentRequestDto.getName(), securityContentRequestDto.getObjectType());
    }

    @Transactional
    public void updateSecurityContentCredentialObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("updateSecurityContentCredentialObject: securityContentManagementProcess = {}", securityContentManagementProcess);

        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        SecurityContentSubmissionRequestDto requestDto = (SecurityContentSubmissionRequestDto) securityContentManagementProcessRequest.getSecurityContentRequestDto();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria =
            new TrackedObjectSearchCriteria(securityContentManagementProcessRequest.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(requestDto.getAgentId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(requestDto.getName()));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(requestDto.getObjectType()));
        trackedObjectSearchCriteria.useAliveActualVersion();

        // Looks up the latest tracked version matching name, type, agent and organization; its id
        // becomes the owner of the stored credential.
        TrackedObject securityObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
            requestDto.getName(),
            requestDto.getObjectType(),
            requestDto.getAgentId(),
            securityContentManagementProcessRequest.getOrganizationId()
        );

        SecurityContentCredential securityContentCredential = new SecurityContentCredential();
        securityContentCredential.setTrackedObjectId(securityObject.getId());
        // The credential is stored exactly as it comes in the DTO, whereas the build methods
        // decrypt their secret fields.
        securityContentCredential.setCredential(requestDto.getCredential());
        // The insert runs inside the transaction opened by the annotation on this method.
        securityContentCredentialDao.insert(securityContentCredential);
    }

    /**
     * Copies the user credential fields one to one; only the password is run through a newly
     * created cipher's decrypt.
     */
    private UserCredentialsRequest buildUserCredentialsRequest(UserCredentialsRequestDto requestDto) {
        UserCredentialsRequest request = new UserCredentialsRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setKind(requestDto.getKind());
        request.setUser(requestDto.getUser());
        request.setPassword(GarravanCipher.create().decrypt(requestDto.getPassword()));
        request.setCompanyId(requestDto.getCompanyId());
        return request;
    }

    /**
     * Copies the OAuth2 settings unchanged; only the client secret is decrypted, again with a new
     * cipher instance.
     */
    private OAuth2ClientCredentialsRequest buildOAuth2ClientCredentialsRequest(OAuth2ClientCredentialsRequestDto requestDto) {
        OAuth2ClientCredentialsRequest request = new OAuth2ClientCredentialsRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setTokenServiceUrl(requestDto.getTokenServiceUrl());
        request.setClientId(requestDto.getClientId());
        request.setClientSecret(GarravanCipher.create().decrypt(requestDto.getClientSecret()));
        request.setClientAuthentication(requestDto.getClientAuthentication());
        request.setScope(requestDto.getScope());
        request.setScopeContentType(requestDto.getScopeContentType());
        request.setResource(requestDto.getResource());
        request.setAudience(requestDto.getAudience());
        return request;
    }

    /**
     * A secure parameter has just a name, a description and the decrypted secret value.
     */
    private SecureParameterRequest buildSecureParameterRequest(SecureParameterRequestDto requestDto) {
        SecureParameterRequest request = new SecureParameterRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setSecureParam(GarravanCipher.create().decrypt(requestDto.getSecureParam()));
        return request;
    }

    /**
     * Records that a NEW_VERSION of the named object was made for this organization and agent,
     * stamped with the given date and the current user's technical id; the handler then inserts
     * the record.
     */
    private void createObjectVersionChangedByGarravan(SecurityContentManagementProcessRequest securityContentManagementProcessRequest, Date lastChangeDate) {
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
            securityContentManagementProcessRequest.getOrganizationId(),
            securityContentManagementProcessRequest.getAgentId(),
            ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getObjectType(),
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getName(),
            lastChangeDate,
            securityContentManagementProcessRequest.getCurrentUserTechnicalId()
        );
        objectVersionChangedByGarravanHandler.insert(objectVersionChangedByGarravan);
    }
}
