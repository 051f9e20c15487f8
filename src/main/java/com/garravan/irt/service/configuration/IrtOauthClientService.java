/*
 * Registers and removes API clients for an organization. Registration checks the name and the
 * roles, creates a UUID client id and a random secret, and stores the client record and its
 * credential details, with the encoded secret and the roles joined into a comma-separated
 * authorities string. It then returns the plain secret together with the token endpoint URL.
 * Deletion works only on clients of the caller's organization and refuses to delete the client
 * that is making the call.
 */
package com.garravan.irt.service.configuration;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.OauthClientDetails;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.event.UserDeletedEvent;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * OAuth clients (client-credentials) that external tools use to call the IRT API. The client id is
 * the id of the IrtOauthClient; the secret is generated, returned once and stored only hashed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IrtOauthClientService {

    /**
     * A single SecureRandom is shared by all registrations.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final IrtOauthClientDao irtOauthClientDao;
    private final PasswordEncoder passwordEncoder;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Value("${report.url}")
    private String serverUrl;

    public List<IrtOauthClient> getIrtOauthClients(String organizationId) {
        return irtOauthClientDao.searchByCriteria(new IrtOauthClientSearchCriteria(organizationId), false);
    }

    @Transactional
    public RegisterOauthClientResponse registerOauthClient(RegisterOauthClientRequest request, String organizationId, String currentUserName) {
        log.debug("#registerOauthClient: request={}, organizationId={}, user={}", request, organizationId, currentUserName);
        if (StringUtils.isBlank(request.getClientName())) {
            throw new ApplicationException("Client name must not be empty");
        }
        if (CollectionUtils.isEmpty(request.getRoles())) {
            throw new ApplicationException("At least one role must be given to the OAuth client");
        }
        // A LinkedHashSet keeps the order in which roles were first given and drops duplicates, so
        // two inputs that map to the same role end up once in the authorities.
        Set<String> roles = new LinkedHashSet<>();
        for (String role : request.getRoles()) {
            UserRole userRole = UserRole.getRoleFromNameIfPossible(role)
                .orElseThrow(() -> new ApplicationException("Unknown user role: " + role));
            // The super user role is refused whoever registers the client, so registration can
            // never grant it.
            if (userRole == UserRole.IRT_SUPER_USER) {
                throw new ApplicationException(String.format("%s role cannot be assigned to an OAuth client", role));
            }
            roles.add(userRole.getName());
        }

        String clientId = UUID.randomUUID().toString();
        // 32 random bytes in unpadded URL-safe Base64 make a 43-character secret.
        byte[] secretBytes = new byte[32];
        SECURE_RANDOM.nextBytes(secretBytes);
        String clientSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secretBytes);

        IrtOauthClient irtOauthClient = new IrtOauthClient();
        irtOauthClient.setId(clientId);
        irtOauthClient.setOrganizationId(organizationId);
        irtOauthClient.setClientName(request.getClientName().trim());
        irtOauthClientDao.insert(irtOauthClient, false);

        OauthClientDetails oauthClientDetails = new OauthClientDetails();
        oauthClientDetails.setClientId(clientId);
        // The plain secret leaves this method only in the response below; the log line after it
        // does not include the secret.
        oauthClientDetails.setClientSecret(passwordEncoder.encode(clientSecret));
        oauthClientDetails.setAuthorities(String.join(",", roles));
        irtOauthClientDao.insertOauthClientDetails(oauthClientDetails, false);

        log.info("OAuth client {} ({}) registered by {}", irtOauthClient.getClientName(), clientId, currentUserName);
        // A trailing slash is removed before /oauth/token is appended, so a server URL with or
        // without a final slash gives the same token URL.
        return new RegisterOauthClientResponse(clientId, clientSecret, StringUtils.removeEnd(serverUrl, "/") + "/oauth/token");
    }

    /**
     * Removes the client, its credentials and its issued tokens. Clients are users of the API too,
     * so a UserDeletedEvent is published for them.
     */
    @Transactional
    public void deleteOauthClient(String id, String organizationId, String currentUserTechnicalId) {
        log.debug("#deleteOauthClient: id={}, organizationId={}", id, organizationId);
        // The lookup is scoped to the organization, so a client that belongs to another
        // organization is reported as not found.
        IrtOauthClient irtOauthClient = irtOauthClientDao.selectByIdAndOrganizationId(id, organizationId, false);
        if (irtOauthClient == null) {
            throw new ObjectNotFoundException(String.format("OAuth client %s not found", id));
        }
        // The client id is compared with the caller's technical id, so a call authenticated as
        // this same client is refused.
        if (irtOauthClient.getId().equals(currentUserTechnicalId)) {
            throw new ApplicationException("An OAuth client cannot delete itself");
        }
        // Tokens and credential details are deleted before the client record, and all three
        // deletes share the method's transaction.
        irtOauthClientDao.deleteOauthAccessTokenByClientId(irtOauthClient.getId(), false);
        irtOauthClientDao.deleteOauthClientDetailsByClientId(irtOauthClient.getId(), false);
        irtOauthClientDao.deleteById(irtOauthClient.getId(), false);
        // The event carries the organization and the client id, the same id that served as the
        // client's user identity.
        applicationEventPublisher.publishEvent(new UserDeletedEvent(organizationId, irtOauthClient.getId()));
    }
}
