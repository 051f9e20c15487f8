/*
 * Wraps Event Mesh queue and subscription calls for one agent. Each public method builds a
 * RequestContext from the Agent and delegates to EventMeshClient; the methods that take agentId
 * and organizationId first resolve the Agent through AgentSearchService.
 * createGarravanQueueAndSubscriptions combines the lookups: it makes sure the queue exists, reads
 * its current subscriptions once, then creates each missing topic in its own future. Those futures
 * record failures in a shared queue, and one EventMeshException is thrown after all of them
 * finish. getAllSubscriptionsMetadata reads subscriptions for every queue in a parallel stream and
 * skips queues whose read fails.
 */
package com.garravan.irt.testing.eventmesh.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.integration.cpi.entity.event_mesh.QueueMetadata;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class EventMeshCrudService {

    private final AgentSearchService agentSearchService;
    private final EventMeshClient eventMeshClient;
    private final RequestContextCreationService requestContextCreationService;

    public List<QueueMetadata> getAllQueuesMetadata(String agentId, String organizationId) {

        log.debug("#getAllQueuesMetadata: agentId={}, organizationId={}", agentId, organizationId);

        // The agent is looked up scoped to the organization; what happens on a mismatch is decided
        // by AgentSearchService.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getAllQueuesMetadata(requestContext);
    }

    public List<SubscriptionMetadata> getAllSubscriptionsMetadata(String agentId, String organizationId) {

        log.debug("#getAllSubscriptionsMetadata: agentId={}, organizationId={}", agentId, organizationId);

        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        List<QueueMetadata> allQueuesMetadata = getAllQueuesMetadata(agent);
        // Collecting into a Set means a repeated queue name is queried once; for example, queues
        // [a, a, b] cause two subscription reads.
        Set<String> queueNames = allQueuesMetadata.stream()
            .map(QueueMetadata::getName)
            .collect(Collectors.toSet());
        // One RequestContext is built and shared by every parallel per-queue read below.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // The source is a HashSet, so the result order follows the set's iteration order, not the
        // queue listing. A failing queue contributes an empty stream instead of failing the whole
        // call.
        return queueNames.parallelStream()
            .flatMap(queueMetadata -> getSubscriptionMetadataStream(queueMetadata, requestContext))
            .toList();
    }

    public List<SubscriptionMetadata> getSubscriptionsMetadataForQueue(String queueName, Agent agent) {

        log.debug("#getSubscriptionsMetadataForQueue: queueName={}, agent={}", queueName, agent.getSystemId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getSubscriptionMetadata(queueName, requestContext);
    }

    public List<QueueMetadata> getAllQueuesMetadata(Agent agent) {

        log.debug("#getAllQueuesMetadata: agent={}", agent.getSystemId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getAllQueuesMetadata(requestContext);
    }

    public QueueMetadata getQueueMetadata(String queueName, Agent agent) {

        log.debug("#getQueueMetadata: queueName={}, agent={}", queueName, agent.getSystemId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.getQueueMetadata(queueName, requestContext);
    }

    public QueueMetadata createQueue(String queueName, Agent agent) {

        log.debug("#createQueue: queueName={}, agent={}", queueName, agent.getSystemId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.createQueue(requestContext, queueName);
    }

    public SubscriptionMetadata createSubscription(String queueName,
                                                   String topic,
                                                   Agent agent) {

        log.debug("#createSubscription: queueName={}, topic={}, agent={}", queueName, topic, agent.getSystemId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return eventMeshClient.createSubscription(requestContext, queueName, topic);
    }

    public void createGarravanQueueAndSubscriptions(List<SubscriptionMetadata> subscriptionMetadataForCreation,
                                                 String integrationQueueName,
                                                 Agent agent) {

        log.debug("#createGarravanQueueAndSubscriptions: subscriptionMetadataForCreation={}, agent={}", subscriptionMetadataForCreation, agent.getSystemId());

        // Failures are added from handle callbacks that may run on pool threads at the same time,
        // hence a concurrent collection.
        ConcurrentLinkedQueue<Throwable> exceptions = new ConcurrentLinkedQueue<>();

        // A null result from the metadata lookup is treated as "queue absent" and triggers
        // creation.
        QueueMetadata queueMetadata = getQueueMetadata(integrationQueueName, agent);
        if (Objects.isNull(queueMetadata)) {
            queueMetadata = createQueue(integrationQueueName, agent);
            log.debug("Created queue={}", queueMetadata);
        }

        // Existing subscriptions are read once, before any creation, and shared read-only by all
        // futures. The lookup uses the resolved queue name, while creation below uses
        // integrationQueueName.
        List<SubscriptionMetadata> subscriptions = getSubscriptionsMetadataForQueue(queueMetadata.getName(), agent);
        // Deduplicating by topic pattern gives one task per distinct topic; for example, entries
        // "a/b", "a/b", "c" yield two tasks.
        Set<String> subscriptionsToAdd = subscriptionMetadataForCreation.stream()
            .map(SubscriptionMetadata::getTopicPattern)
            .collect(Collectors.toSet());

        List<CompletableFuture<Void>> subscriptionTasks = subscriptionsToAdd.stream()
            .map(subscriptionMetadata -> createSubscriptionsAsync(
                subscriptionMetadata,
                subscriptions,
                integrationQueueName,
                agent,
                exceptions)
            ).toList();

        // allOf over an empty array completes at once, so an empty request only ensures the queue.
        CompletableFuture<Void> allOfFutures = CompletableFuture.allOf(subscriptionTasks.toArray(new CompletableFuture[0]));

        // join does not throw for subscription failures, because each future's handle swallows its
        // exception and returns null. Errors surface only through the exceptions queue checked
        // next.
        allOfFutures.join();

        if (!exceptions.isEmpty()) {

            // Two failures E1 and E2 produce "One or more subscription setups failed:\n  -> E1\n
            // -> E2".
            String aggregatedErrorMessage = exceptions.stream()
                .map(Throwable::toString)
                .collect(Collectors.joining("\n  -> "));

            String finalMessage = "One or more subscription setups failed:\n  -> " + aggregatedErrorMessage;

            throw new EventMeshException(finalMessage);
        }
    }

    public void deleteQueue(String queueName,
                            Agent agent) {

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        eventMeshClient.deleteQueue(requestContext, queueName);
    }

    /**
     * runAsync without an executor runs on the common ForkJoinPool. handle turns any failure into
     * a normal null completion after recording it, which keeps allOf from completing
     * exceptionally.
     */
    private CompletableFuture<Void> createSubscriptionsAsync(String topicToAdd,
                                                             List<SubscriptionMetadata> existingSubscriptions,
                                                             String integrationQueueName,
                                                             Agent agent,
                                                             ConcurrentLinkedQueue<Throwable> exceptions) {

        return CompletableFuture.runAsync(() -> {
                // A null or empty existing list means "create". Otherwise the topic is skipped
                // only on an exact string match with an existing topic pattern.
                boolean subscriptionExists = CollectionUtils.isNotEmpty(existingSubscriptions) && existingSubscriptions.stream()
                    .anyMatch(existing -> existing.getTopicPattern().equals(topicToAdd));
                if (!subscriptionExists) {
                    SubscriptionMetadata subscriptionMetadataCreated = createSubscription(integrationQueueName, topicToAdd, agent);
                    log.debug("Created subscription={}", subscriptionMetadataCreated);
                }
            }).handle((result, ex) -> {
                if (ex != null) {
                    exceptions.add(ex);
                    log.error("Error while creating queue/subscription for {}: {}", topicToAdd, ex.getMessage(), ex);
                }
                return null;
            }
        );
    }

    /**
     * Used inside the parallel stream, so it never throws: both a null list and any exception from
     * the client become an empty stream, with the exception logged as a warning.
     */
    private Stream<SubscriptionMetadata> getSubscriptionMetadataStream(String queueName, RequestContext requestContext) {
        try {
            List<SubscriptionMetadata> subscriptionsMetadata = eventMeshClient.getSubscriptionMetadata(queueName, requestContext);
            return subscriptionsMetadata == null ? Stream.empty() : subscriptionsMetadata.stream();
        } catch (Exception e) {
            log.warn("Failed to retrieve subscriptions for queue '{}'. Reason: {}", queueName, e.getMessage(), e);
            return Stream.empty();
        }
    }
}
