/*
 * Creates a CPI agent from a single tenant URL and then completes its setup through separate calls
 * for public API, iflow message API and web API access, plus one call that builds a sample
 * landscape around the agent. Each configure method loads the agent by id within the organization
 * and edits its fields and deserialized additional data. It encrypts secrets with a newly created
 * cipher and writes the agent back with batch mode off, all inside a transaction. The configure
 * and landscape calls expect an agent that already exists, and the iflow message setup branches on
 * the cloud platform type fixed when the agent was created.
 */
package com.garravan.irt.service.agent;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.irt.common.dto.smartagentcreation.CreateAgentWithMinimalConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.IflowMessageApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.PublicApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.WebApiConfigurationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.devops.landscape.CompositeLandscapeManagementService;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class AgentSmartConfigurationService {

    private final AgentDao agentDao;
    private final AgentManagementService agentManagementService;
    private final AgentSearchService agentSearchService;
    private final AgentModelInitializationService agentModelInitializationService;
    private final CompositeLandscapeManagementService compositeLandscapeManagementService;

    private final OrganizationProgressNotifier organizationProgressNotifier;

    /**
     * The URL is parsed first, so a malformed URL fails with ApplicationException before any agent
     * is built or stored. The progress event is published only after the insert succeeds.
     */
    @Transactional
    public Agent createAgent(CreateAgentWithMinimalConfigurationRequest request, String organizationId, String currentUserEmail) {
        log.debug("#createAgent(CreateAgentWithMinimalConfigurationRequest request, String organizationId, String currentUserEmail): {}, {}, {}",
            request, organizationId, currentUserEmail);
        URL url = buildUrlObject(request.getUrl());
        Agent agent = fillAgentForRequest(request, organizationId, url);
        // The agent is reassigned because the management service returns the prepared instance,
        // and that instance is the one inserted and returned.
        agent = agentManagementService.prepareAgent(agent, organizationId, currentUserEmail, true);
        agentManagementService.insertAgent(agent);
        organizationProgressNotifier.publishAgentCreatedOrganizationProgressEvent(agent);
        return agent;
    }

    @Transactional
    public Agent configurePublicApi(PublicApiConfigurationRequest request, String organizationId) {
        log.debug("#configurePublicApi(PublicApiConfigurationRequest request, String organizationId): {}, {}",
            request, organizationId);
        // The same flag is passed to both the lookup and the update so both run in non-batch mode.
        boolean batchMode = false;

        GarravanCipher garravanCipher = GarravanCipher.create();
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        switch (request.getApiAccessMode()) {
            // API_KEY mode stores OAuth client credentials: the authentication type becomes OAUTH,
            // the client secret is stored encrypted and the request's token URL is kept as the
            // OAuth URL.
            case API_KEY:
                agent.getDeserializedAdditionalData().setAuthenticationType(AuthenticationType.OAUTH);
                agent.getDeserializedAdditionalData().setPublicApiUrl(request.getApiUrl());
                agent.getDeserializedAdditionalData().setPublicApiClientId(request.getApiClientId());
                agent.getDeserializedAdditionalData().setPublicApiClientSecret(garravanCipher.encrypt(request.getApiClientSecret()));
                agent.getDeserializedAdditionalData().setOauthUrl(request.getApiTokenUrl());
                // Edits to the deserialized data reach the agent only through this call, so it has
                // to run before the update below.
                agent.serializeAdditionalData();
                break;
            // S_USER keeps the credentials in the agent's own username and password and leaves the
            // authentication type as it was.
            case S_USER:
                agent.setUsername(request.getUsername());
                agent.setPassword(garravanCipher.encrypt(request.getPassword()));
                agent.getDeserializedAdditionalData().setPublicApiUrl(request.getApiUrl());
                agent.serializeAdditionalData();
                break;
            // Any other mode throws before the update, so nothing is persisted.
            default:
                throw new ApplicationException(String.format("%s API access mode is not supported", request.getApiAccessMode()));
        }

        agentDao.update(agent, batchMode);
        return agent;
    }

    @Transactional
    public Agent configureIflowMessagesApi(IflowMessageApiConfigurationRequest request, String organizationId) {
        log.debug("#configureIflowMessagesApi(IflowMessageApiConfigurationRequest request, String organizationId): {}, {}",
            request, organizationId);
        boolean batchMode = false;

        GarravanCipher garravanCipher = GarravanCipher.create();
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        URL url = buildUrlObject(request.getApiUrl());
        String messageProcessingHost = url.getHost();
        // The branch follows the platform type stored on the agent at creation, not anything in
        // this request.
        switch (agent.getDeserializedAdditionalData().getCloudPlatformType()) {
            case CLOUD_FOUNDRY:
                agent.getDeserializedAdditionalData().setMessageProcessingHost(messageProcessingHost);
                agent.getDeserializedAdditionalData().setClientId(request.getApiClientId());
                agent.getDeserializedAdditionalData().setClientSecret(garravanCipher.encrypt(request.getApiClientSecret()));
                agent.getDeserializedAdditionalData().setOauthUrl(request.getApiTokenUrl());
                // OAuth is used for testing only when a token URL was given; a null or empty token
                // URL sets this to false.
                agent.getDeserializedAdditionalData().setDoUseOAuthForTesting(StringUtils.isNotEmpty(request.getApiTokenUrl()));
                agent.serializeAdditionalData();
                break;
            // For NEO only the host is stored; the client id, secret and token URL in the request
            // are ignored.
            case NEO:
                agent.getDeserializedAdditionalData().setMessageProcessingHost(messageProcessingHost);
                agent.serializeAdditionalData();
                break;
            default:
                throw new ApplicationException(String.format("%s cloud platform is not supported",
                    agent.getDeserializedAdditionalData().getCloudPlatformType()));
        }
        agentDao.update(agent, batchMode);
        return agent;
    }

    @Transactional
    public Agent configureWebApi(WebApiConfigurationRequest request, String organizationId, String currentUserName) {
        log.debug("#configureWebApi(WebApiConfigurationRequest request, String organizationId, String currentUserName): {}, {}, {}",
            request, organizationId, currentUserName);
        boolean batchMode = false;

        GarravanCipher garravanCipher = GarravanCipher.create();
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        // S_USER and SAP_IDENTITY_SERVICE share the same handling.
        switch (request.getApiAccessMode()) {
            case S_USER:
            case SAP_IDENTITY_SERVICE:
                // The password is replaced only when the username changes; a new password sent
                // with an unchanged username is ignored. StringUtils.equals treats two nulls as
                // equal.
                if (!StringUtils.equals(agent.getUsername(), request.getUsername())) {
                    agent.setUsername(request.getUsername());
                    agent.setPassword(garravanCipher.encrypt(request.getPassword()));
                }
                break;
            case CUSTOM_IDP:
                String ssoUrl = request.getSsoUrl();
                // SSO URLs containing the logout or token path segments are rejected before
                // anything is changed on the agent.
                if (ssoUrl.contains("/SingleLogout/") || ssoUrl.contains("/oauth/token/")) {
                    throw new ApplicationException("Wrong SSO Url: it shouldn't contain '/SingleLogout/' or '/oauth/token/'. Usually it has '/saml/SSO/' part.");
                }
                agent.getDeserializedAdditionalData().setSsoUrl(ssoUrl);
                // The IDP API client is registered only while no client id is stored, so repeat
                // calls keep the existing client. After registration the secret now held in the
                // additional data is read back and replaced by its encrypted form.
                if (agent.getDeserializedAdditionalData().getIdpApiClientId() == null) {
                    agentModelInitializationService.registerIdpApiClient(agent, organizationId, currentUserName);
                    agent.getDeserializedAdditionalData().setIdpApiClientSecret(garravanCipher.encrypt(
                        agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
                }
                break;
            // SAP_PASSPORT only records the certificate id from the request.
            case SAP_PASSPORT:
                agent.setSapPassportCertificateId(request.getSapPassportCertificateId());
                break;
            default:
                throw new ApplicationException(String.format("%s API access mode is not supported", request.getApiAccessMode()));
        }
        // The access mode is recorded after the switch, so it is only stored for modes the switch
        // accepted.
        agent.getDeserializedAdditionalData().setWebApiAccessMode(request.getApiAccessMode());
        agent.serializeAdditionalData();
        agentDao.update(agent, batchMode);
        return agent;
    }

    /**
     * Loads the agent within the organization, then delegates to the private overload with batch
     * mode off.
     */
    @Transactional
    public CompositeLandscape createSampleCompositeLandscape(String agentId, String organizationId, String currentUserEmail) {
        log.debug("#createSampleCompositeLandscape(String agentId, String organizationId, String currentUserEmail): {}, {}, {}",
            agentId, organizationId, currentUserEmail);
        boolean batchMode = false;

        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId, batchMode);
        return createSampleCompositeLandscape(agent, organizationId, currentUserEmail, batchMode);
    }

    /**
     * Wraps MalformedURLException in ApplicationException; for example, a value without a scheme
     * such as "tenant.example.com" fails here.
     */
    private URL buildUrlObject(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new ApplicationException(String.format("Can't parse URL: %s", ExceptionUtils.getMessage(ex)));
        }
    }

    private Agent fillAgentForRequest(CreateAgentWithMinimalConfigurationRequest request, String organizationId, URL url) {
        Agent agent = new Agent();
        agent.setOrganizationId(organizationId);
        agent.setPlatform(Platform.CPI);
        agent.setSystemId(request.getSystemId());
        // The URL scheme is looked up by exact enum constant name, so a scheme with no matching
        // constant makes valueOf throw IllegalArgumentException.
        agent.setProtocol(Protocol.valueOf(url.getProtocol()));
        agent.setHost(url.getHost());
        agent.setPort(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        // Credentials start empty; the configure methods fill them in later.
        agent.setUsername(StringUtils.EMPTY);
        agent.setPassword(StringUtils.EMPTY);

        // Cloud Foundry tenant URLs contain ".cfapps.", everything else is treated as Neo
        Agent.CloudPlatformType cloudPlatformType = request.getUrl().contains(".cfapps.") ? Agent.CloudPlatformType.CLOUD_FOUNDRY : Agent.CloudPlatformType.NEO;
        // The platform test runs on the raw request string rather than the parsed host, so a match
        // anywhere in the URL counts.
        agent.getDeserializedAdditionalData().setCloudPlatformType(cloudPlatformType);
        // BASIC is the starting authentication type; configurePublicApi switches it to OAUTH in
        // API_KEY mode.
        agent.getDeserializedAdditionalData().setAuthenticationType(AuthenticationType.BASIC);
        agent.getDeserializedAdditionalData().setIntegrationSuite(request.isIntegrationSuite());
        agent.getDeserializedAdditionalData().setPropagateRuntimeLocationId(request.isPropagateRuntimeLocationId());
        agent.serializeAdditionalData();

        return agent;
    }

    /**
     * Builds a composite landscape holding one binary landscape whose source and target are the
     * same agent, told apart only by the item descriptions sampledev and sampleqa.
     */
    private CompositeLandscape createSampleCompositeLandscape(Agent agent, String organizationId, String currentUserEmail, boolean batchMode) {
        // The rules are generated first because the binary landscape request needs them.
        List<DefaultParameterMappingRules> defaultParameterMappingRules = generateDefaultParameterMappingRules(agent);

        CreateCompositeLandscapeRequest createCompositeLandscapeRequest = new CreateCompositeLandscapeRequest();
        createCompositeLandscapeRequest.setPlatform(Platform.CPI);
        createCompositeLandscapeRequest.setPreviewMode(false);
        // A new random id is used on every call, so each call creates a separate landscape rather
        // than reusing one.
        createCompositeLandscapeRequest.setNewCompositeLandscapeId(UUID.randomUUID().toString());
        createCompositeLandscapeRequest.setRequestedBy(currentUserEmail);
        createCompositeLandscapeRequest.setOrganizationId(organizationId);
        createCompositeLandscapeRequest.setTransportWorkflow(TransportWorkflow.LATEST_VERSION);

        CreateBinaryLandscapeRequest createBinaryLandscapeRequest = new CreateBinaryLandscapeRequest();
        createBinaryLandscapeRequest.setPlatform(Platform.CPI);
        // For system id "ABC" the name becomes "sampledev(ABC)->sampleqa(ABC)".
        createBinaryLandscapeRequest.setName(String.format("sampledev(%s)->sampleqa(%s)", agent.getSystemId(), agent.getSystemId()));
        createBinaryLandscapeRequest.setSourceAgentId(agent.getId());
        createBinaryLandscapeRequest.setTargetAgentId(agent.getId());
        createBinaryLandscapeRequest.setSourceItemDescription("sampledev");
        createBinaryLandscapeRequest.setTargetItemDescription("sampleqa");
        // Only the first generated rule set is used; an empty result would make get(0) throw.
        createBinaryLandscapeRequest.setParameterMappingRules(defaultParameterMappingRules.get(0).getRules());
        // Deny rules come from the builder with no fields set.
        createBinaryLandscapeRequest.setTransportDenyingRules(TransportDenyingRules.builder().build());

        createCompositeLandscapeRequest.getCreateBinaryLandscapeRequests().add(createBinaryLandscapeRequest);

        CreateCompositeLandscapeResponse createCompositeLandscapeResponse = compositeLandscapeManagementService.createCompositeLandscape(
            createCompositeLandscapeRequest, batchMode
        );
        return createCompositeLandscapeResponse.getCreatedCompositeLandscape();
    }

    /**
     * Asks the landscape service for default mapping rules over two environments of the same
     * system, listed dev first and then qa.
     */
    private List<DefaultParameterMappingRules> generateDefaultParameterMappingRules(Agent agent) {
        GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request = new GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest();
        request.setPlatform(Platform.CPI);
        request.setTransportWorkflow(TransportWorkflow.LATEST_VERSION);

        List<Environment> environments = new ArrayList<>();
        // These descriptions match the source and target item descriptions set on the binary
        // landscape request.
        environments.add(new Environment(agent.getSystemId(), "sampledev"));
        environments.add(new Environment(agent.getSystemId(), "sampleqa"));
        request.setEnvironments(environments);

        return compositeLandscapeManagementService.generateDefaultParameterMappingRules(request);
    }

}
