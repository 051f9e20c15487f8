/*
 * Manages Event Mesh queues and their topic subscriptions through the EVENT_MESH API of the shared
 * IntegrationRestClient. Queue names go through queuePath and topics through encodeKey, so each
 * one forms a single path segment. Reads return mapped entities. The create calls are PUTs, and
 * they fill in the name or topic from their arguments when the answer lacks them.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.event_mesh.QueueMetadata;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Event Mesh management API (plain JSON, queue names and topics URL-encoded as one segment).
 * <ul>
 * <li>GET /hub/rest/api/v1/management/messaging/queues  answer [{name, accessType, messageCount, ...}]</li>
 * <li>GET /hub/rest/api/v1/management/messaging/queues/{queue}  404 = no such queue</li>
 * <li>PUT /hub/rest/api/v1/management/messaging/queues/{queue}  body {"accessType":"NON_EXCLUSIVE"}, answer the queue</li>
 * <li>DELETE /hub/rest/api/v1/management/messaging/queues/{queue}</li>
 * <li>GET /hub/rest/api/v1/management/messaging/queues/{queue}/subscriptions  answer [{queueName, topicPattern}]</li>
 * <li>PUT /hub/rest/api/v1/management/messaging/queues/{queue}/subscriptions/{topic}  answer the subscription</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class EventMeshClient {

    private final IntegrationRestClient integrationRestClient;

    public List<QueueMetadata> getAllQueuesMetadata(RequestContext requestContext) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.EVENT_MESH, "/queues"),
            QueueMetadata.class
        );
    }

    /**
     * @return the queue, or null when it doesn't exist
     */
    public QueueMetadata getQueueMetadata(String queueName, RequestContext requestContext) {
        // Only a 404 is turned into null; every other error propagates.
        try {
            return IntegrationRestClient.readEntity(
                integrationRestClient.getJson(requestContext, IntegrationApi.EVENT_MESH, queuePath(queueName)),
                QueueMetadata.class
            );
        } catch (HttpClientErrorException.NotFound ex) {
            return null;
        }
    }

    public QueueMetadata createQueue(RequestContext requestContext, String queueName) {
        // The body is already a JSON string, so it is sent as it is.
        ResponseEntity<String> response = integrationRestClient.sendJson(
            requestContext, IntegrationApi.EVENT_MESH, HttpMethod.PUT, queuePath(queueName), "{\"accessType\":\"NON_EXCLUSIVE\"}"
        );
        // The answer is parsed twice: first into a tree, then into the entity.
        QueueMetadata queueMetadata = IntegrationRestClient.readEntity(IntegrationRestClient.readTree(response.getBody()), QueueMetadata.class);
        // The name is taken from the argument only when the answer has none.
        if (queueMetadata.getName() == null) {
            queueMetadata.setName(queueName);
        }
        return queueMetadata;
    }

    public void deleteQueue(RequestContext requestContext, String queueName) {
        // Returns nothing; an HTTP error from exchange reaches the caller.
        integrationRestClient.exchange(requestContext, IntegrationApi.EVENT_MESH, HttpMethod.DELETE, queuePath(queueName), null, null);
    }

    public List<SubscriptionMetadata> getSubscriptionMetadata(String queueName, RequestContext requestContext) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.EVENT_MESH, queuePath(queueName) + "/subscriptions"),
            SubscriptionMetadata.class
        );
    }

    public SubscriptionMetadata createSubscription(RequestContext requestContext, String queueName, String topic) {
        ResponseEntity<String> response = integrationRestClient.sendJson(
            requestContext, IntegrationApi.EVENT_MESH, HttpMethod.PUT, queuePath(queueName) + "/subscriptions/" + encodeKey(topic), null
        );
        SubscriptionMetadata subscriptionMetadata = IntegrationRestClient.readEntity(
            IntegrationRestClient.readTree(response.getBody()), SubscriptionMetadata.class
        );
        // Queue name and topic are both filled in from the arguments only when the answer has no
        // topic pattern; otherwise the answer is kept as it is.
        if (subscriptionMetadata.getTopicPattern() == null) {
            subscriptionMetadata.setQueueName(queueName);
            subscriptionMetadata.setTopicPattern(topic);
        }
        return subscriptionMetadata;
    }

    private static String queuePath(String queueName) {
        return "/queues/" + encodeKey(queueName);
    }
}
