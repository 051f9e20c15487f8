/*
 * Creates the OAuth client through which an agent's custom identity provider signs in to IRT. It
 * writes a client row and a client-details row holding the hashed secret. The generated client id
 * and plain secret are placed in the agent's additional data.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.OauthClientDetails;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Initializes parts of an agent's model that need objects of their own.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentModelInitializationService {

    /**
     * Authority that lets a client have SAML responses signed by the IRT identity provider.
     */
    static final String IDP_SIGN_AUTHORITY = "idp:sign";
    /**
     * Shared by all calls; its `nextBytes` supplies the secret bytes.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final IrtOauthClientDao irtOauthClientDao;
    private final PasswordEncoder passwordEncoder;

    /**
     * Registers the OAuth client with which the custom identity provider of the agent asks IRT to
     * sign SAML responses. The client id and the plain secret are put into the agent's additional
     * data; the caller encrypts the secret before storing the agent.
     */
    public void registerIdpApiClient(Agent agent, String organizationId, String currentUserName) {
        // The same random UUID becomes both the IRT client id and the OAuth client id, which links
        // the two rows.
        String clientId = UUID.randomUUID().toString();
        // 32 random bytes are 256 bits. URL-safe Base64 without padding encodes them as 43
        // characters.
        byte[] secretBytes = new byte[32];
        SECURE_RANDOM.nextBytes(secretBytes);
        String clientSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secretBytes);

        IrtOauthClient irtOauthClient = new IrtOauthClient();
        irtOauthClient.setId(clientId);
        irtOauthClient.setOrganizationId(organizationId);
        irtOauthClient.setClientName("IdP client of agent " + agent.getSystemId());
        // The client row is inserted before its details. Both inserts run inside whatever
        // transaction the caller holds.
        irtOauthClientDao.insert(irtOauthClient, false);

        OauthClientDetails oauthClientDetails = new OauthClientDetails();
        oauthClientDetails.setClientId(clientId);
        // Only the encoded hash is stored for login. The plain value survives only in the agent's
        // additional data.
        oauthClientDetails.setClientSecret(passwordEncoder.encode(clientSecret));
        // Grants only the signing authority to this client.
        oauthClientDetails.setAuthorities(IDP_SIGN_AUTHORITY);
        irtOauthClientDao.insertOauthClientDetails(oauthClientDetails, false);

        // Existing values on the agent are overwritten, so calling this again replaces the agent's
        // client but does not remove the rows registered before.
        agent.getDeserializedAdditionalData().setIdpApiClientId(clientId);
        agent.getDeserializedAdditionalData().setIdpApiClientSecret(clientSecret);
        log.info("IdP API client {} registered for agent {} by {}", clientId, agent.getSystemId(), currentUserName);
    }
}
