/*
 * Builds and caches one JMS connection factory per agent for the Event Mesh clients.
 * initConnectionFactories fills the cache once the application is ready, and
 * refreshConnectionFactory and removeConnectionFactory keep single entries current.
 * createConnectionFactory picks header or user-name authentication; with a token endpoint,
 * fetchAccessToken runs inside each connection attempt. Readers and writers meet only in the
 * concurrent map, under keys from createEventMeshKey.
 */
package com.garravan.irt.config.eventmesh;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.jms.ConnectionFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.qpid.jms.JmsConnectionExtensions;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Keeps one qpid-jms {@link JmsConnectionFactory} (AMQP 1.0) per agent with Event Mesh messaging
 * client settings, keyed by {@link #createEventMeshKey(String, String)}. The factories are built at
 * start for every agent of the active organizations and rebuilt when an agent is saved.
 * <p>
 * When the settings carry a token endpoint (SAP Event Mesh over WebSocket, "amqpwss://"), every new
 * connection gets a fresh OAuth client-credentials token as "Authorization: Bearer" header;
 * otherwise the client id and secret are the AMQP user name and password.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class JmsConnectionFactoryProvider {

    /**
     * A plain mapper of its own, used only to read the token response.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final AgentDao agentDao;
    private final OrganizationDao organizationDao;

    /**
     * Shared by all token requests; the connect timeout here is 20 seconds, and each request adds
     * its own 30-second limit.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

    /**
     * Connection factories used by the Event Mesh subscribers, browsers and publishers.
     */
    @Getter
    private final Map<String, ConnectionFactory> connectionFactoryCacheSub = new ConcurrentHashMap<>();

    /**
     * Organization first: agent "a1" of organization "o9" gives "o9_a1", although the parameters
     * come agent first.
     */
    public static String createEventMeshKey(String agentId, String organizationId) {
        return organizationId + "_" + agentId;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void initConnectionFactories() {
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            // Each organization has its own try, so one failing lookup is logged and the others
            // are still loaded.
            try {
                AgentSearchCriteria criteria = new AgentSearchCriteria(organizationId);
                // Only CPI agents are read here.
                criteria.setPlatforms(List.of(Platform.CPI));
                agentDao.searchByCriteria(criteria).forEach(this::refreshConnectionFactory);
            } catch (Exception ex) {
                log.error("#initConnectionFactories: failed for organizationId={}", organizationId, ex);
            }
        }
    }

    /**
     * Builds (or drops, when the agent has no complete Event Mesh settings) the factory of the agent.
     */
    public void refreshConnectionFactory(Agent agent) {
        String key = createEventMeshKey(agent.getId(), agent.getOrganizationId());
        Set<Agent.EventMeshMessageClientSettings> settingsSet = agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings();
        // Only the first element is used; with several, which one that is depends on the set's
        // iteration order.
        Agent.EventMeshMessageClientSettings settings = CollectionUtils.isEmpty(settingsSet) ? null : settingsSet.iterator().next();
        // Incomplete settings also remove an earlier factory of the agent; the token endpoint is
        // optional.
        if (settings == null || StringUtils.isAnyBlank(settings.getUri(), settings.getClientId(), settings.getClientSecret())) {
            connectionFactoryCacheSub.remove(key);
            return;
        }
        connectionFactoryCacheSub.put(key, createConnectionFactory(settings));
        log.debug("#refreshConnectionFactory: factory registered for agent {}", agent.getSystemId());
    }

    public void removeConnectionFactory(Agent agent) {
        connectionFactoryCacheSub.remove(createEventMeshKey(agent.getId(), agent.getOrganizationId()));
    }

    private JmsConnectionFactory createConnectionFactory(Agent.EventMeshMessageClientSettings settings) {
        String clientId = settings.getClientId();
        // The stored secret is decrypted once here and kept by the factory or by its header
        // callback.
        String clientSecret = GarravanCipher.create().decrypt(settings.getClientSecret());
        JmsConnectionFactory factory = new JmsConnectionFactory(settings.getUri());
        if (StringUtils.isNotBlank(settings.getTokenEndpoint())) {
            String tokenEndpoint = settings.getTokenEndpoint();
            // The token is not cached: each connection attempt sends one token request, and a
            // failure is thrown out of the header callback.
            factory.setExtension(JmsConnectionExtensions.HTTP_HEADERS_OVERRIDE.toString(), (connection, uri) ->
                Map.of("Authorization", "Bearer " + fetchAccessToken(tokenEndpoint, clientId, clientSecret)));
        } else {
            factory.setUsername(clientId);
            factory.setPassword(clientSecret);
        }
        return factory;
    }

    private String fetchAccessToken(String tokenEndpoint, String clientId, String clientSecret) {
        try {
            // Client credentials go as Basic auth: client "c" and secret "s" give "c:s", encoded
            // "Yzpz".
            String basic = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
            HttpRequest request = HttpRequest.newBuilder(URI.create(tokenEndpoint))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division accepts every 2xx status: 204 / 100 is 2, while 401 / 100 is 4 and
            // throws.
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("Token endpoint %s answered %d".formatted(tokenEndpoint, response.statusCode()));
            }
            // path gives a missing node rather than null when the field is absent, which the next
            // check catches.
            JsonNode token = OBJECT_MAPPER.readTree(response.body()).path("access_token");
            if (token.isMissingNode() || StringUtils.isBlank(token.asText())) {
                throw new IllegalStateException("Token endpoint %s returned no access_token".formatted(tokenEndpoint));
            }
            return token.asText();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while fetching Event Mesh token", ex);
        } catch (Exception ex) {
            throw new IllegalStateException("Can't fetch Event Mesh token: " + ex.getMessage(), ex);
        }
    }
}
