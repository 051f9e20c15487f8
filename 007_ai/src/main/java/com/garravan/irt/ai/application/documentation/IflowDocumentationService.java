package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.ai.application.documentation.embedding.IflowDocumentationEmbeddingService;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationPromptBuilder;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.ai.infrastructure.documentation.dto.GenerateDocumentationRequest;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.ai.infrastructure.rest.dto.IflowDocumentationStatsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbeddingStatus;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.agent.AgentValidator;

import io.micrometer.common.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Application-layer service for iFlow documentation generation.
 *
 * <h3>Generating a new documentation:</h3>
 * <ol>
 *   <li>Load the {@link com.garravan.irt.common.model.TrackedObject} iFlow payload
 *       and compute its content hash.</li>
 *   <li>If a documentation record already exists, validate the new hash against the stored one
 *       (honouring {@code forceRegeneration}).</li>
 *   <li>Generate the documentation via OpenAI and persist it.</li>
 *   <li>Optionally compute and store the embedding.</li>
 * </ol>
 *
 * @see IflowDocumentationGenerationPersistenceService for the persist logic
 * @see IflowDocumentationEmbeddingService for embedding-only logic
 */
@Slf4j
@Service
public class IflowDocumentationService extends AbstractIflowDocumentationService {
    /**
     * Provider that resolves an OpenAI client per organization and batch type; used only for
     * synchronous generation here.
     */
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final AgentSearchService agentSearchService;
    private final PropertyDao propertyDao;
    private final IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService;
    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final IflowDocumentationGenerationPersistenceService iflowDocumentationGenerationPersistenceService;

    public IflowDocumentationService(BlobStoreEntryDao blobStoreEntryDao,
                                     TrackedObjectDao trackedObjectDao,
                                     IflowDocumentationDao iflowDocumentationDao,
                                     IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao,
                                     AgentSearchService agentSearchService,
                                     PropertyBasedOpenAIClientProvider openAIClientProvider,
                                     PropertyDao propertyDao,
                                     IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService,
                                     IflowDocumentationGenerationPersistenceService iflowDocumentationGenerationPersistenceService) {
        super(blobStoreEntryDao, trackedObjectDao, iflowDocumentationDao);
        this.agentSearchService = agentSearchService;
        this.openAIClientProvider = openAIClientProvider;
        this.propertyDao = propertyDao;
        this.iflowDocumentationEmbeddingService = iflowDocumentationEmbeddingService;
        this.iflowDocumentationEmbeddingDao = iflowDocumentationEmbeddingDao;
        this.iflowDocumentationGenerationPersistenceService = iflowDocumentationGenerationPersistenceService;
    }

    /**
     * Returns the documentation entry for a specific tracked object.
     *
     * @param trackedObjectId the tracked object (iFlow) identifier
     * @param agentId         the owning agent
     * @param organizationId  the requesting organization
     * @return the documentation entry
     */
    public IflowDocumentation getDocumentation(String trackedObjectId,
                                               String agentId,
                                               String organizationId) {
        log.debug("#getDocumentation: trackedObjectId={}, agentId={}, organizationId={}", trackedObjectId, agentId, organizationId);

        // The returned agent is discarded; the call runs only so the agent-to-organization check
        // happens before the documentation lookup.
        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);

        return iflowDocumentationDao.findByTrackedObjectId(trackedObjectId, agentId, organizationId);
    }

    /**
     * Returns documentation entries for the given tracked object ids.
     */
    public List<IflowDocumentation> getDocumentations(List<String> trackedObjectIds,
                                                      String agentId,
                                                      String organizationId) {
        // A null id list is logged as count 0, but the null itself is still passed to the DAO
        // below.
        log.debug("#getDocumentations: trackedObjectIds (count)={}, agentId={}, organizationId={}",
                trackedObjectIds == null ? 0 : trackedObjectIds.size(), agentId, organizationId);

        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);

        return iflowDocumentationDao.findByTrackedObjectIds(trackedObjectIds, agentId, organizationId);
    }

    /**
     * Generates documentation for a tracked object's current state via OpenAI and persists it,
     * optionally computing and storing its embedding.
     *
     * @param generateDocumentationRequest the request with agent id, tracked object id and generation flags
     * @param organizationId               the organization ID, used for OpenAI credential lookups
     * @param batchMode                    passed to {@link IflowDocumentationEmbeddingService#computeAndStoreEmbedding(IflowDocumentation, String, boolean)}
     * @throws com.garravan.irt.common.exception.ApplicationException if the OpenAI response is not valid JSON
     */
    public void generateAndStoreDocumentation(GenerateDocumentationRequest generateDocumentationRequest,
                                              String organizationId,
                                              boolean batchMode) {
        String agentId = generateDocumentationRequest.agentId();
        String trackedObjectId = generateDocumentationRequest.trackedObjectId();
        boolean forceRegeneration = generateDocumentationRequest.forceRegeneration();
        boolean shouldValidate = generateDocumentationRequest.shouldValidate();
        boolean shouldEmbed = generateDocumentationRequest.shouldEmbed();
        log.debug("#generateAndStoreDocumentation organizationId={} agentId={} trackedObjectId={} forceRegeneration={} batchMode={}",
                organizationId, agentId, trackedObjectId, forceRegeneration, batchMode);

        // The agent is resolved and optionally validated before the lock is taken, so a rejected
        // request never touches the lock.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);

        // When shouldValidate is false, the check that documentation is enabled for the agent is
        // skipped entirely.
        if (shouldValidate) {
            AgentValidator.validateIfIFlowDocumentationIsEnabledInAgent(agent);
        }

        // One key per organization, agent and tracked object. Concurrent requests for the same
        // iFlow run one after another, while different iFlows run in parallel. Null ids become the
        // text "null" through string concatenation.
        String lockKey = "doc_generate_" + organizationId + "_" + agentId + "_" + trackedObjectId;
        // The lock is acquired before the try block, so the finally block only ever releases a
        // lock that was actually taken.
        ProcessLock.lock(lockKey);

        try {
            /* Step 1: Load payload and compute content hash */
            TrackedObject trackedObject = getTrackedObject(trackedObjectId, agentId, organizationId);
            // The bytes used to compute the hash are the same bytes sent to OpenAI, so the stored
            // hash always describes the content that was documented.
            byte[] payloadBytes = getPayloadBytes(trackedObject, organizationId);
            String newContentHash = generateContentHash(payloadBytes);

            // Read inside the lock, so two callers that share this lock key cannot both see no
            // record and both create one.
            IflowDocumentation existingDocumentation = iflowDocumentationDao.findByTrackedObjectId(trackedObjectId, agentId, organizationId);
            boolean isNewEntity = existingDocumentation == null;

            // A first generation has no stored hash to compare against, so neither the hash check
            // nor forceRegeneration applies to it.
            if (!isNewEntity) {
                validateNewAgainstOldHash(existingDocumentation, newContentHash, forceRegeneration);
            }

            /* Step 2: Generate documentation via OpenAI (runs with lock held). */
            String generatedDocumentation = generateDocumentationFromPayload(payloadBytes, organizationId);

            /* Step 3: Persist documentation and optionally embed. */
            IflowDocumentation targetDocumentation = iflowDocumentationGenerationPersistenceService.persistGeneratedDocumentation(
                    trackedObjectId,
                    newContentHash,
                    generatedDocumentation,
                    existingDocumentation,
                    trackedObject.getPayloadId(),
                    agentId,
                    organizationId
            );

            // Runs only after the persist call has returned, and receives the entity returned by
            // that call rather than existingDocumentation.
            if (shouldEmbed) {
                iflowDocumentationEmbeddingService.computeAndStoreEmbedding(targetDocumentation, organizationId, batchMode);
            }
        } finally {
            // Released in finally, so an exception from the payload load, OpenAI, the JSON guard,
            // persistence or embedding never leaves the key locked.
            ProcessLock.unlock(lockKey);
        }
    }

    /**
     * The payload is decoded as UTF-8. Byte sequences that are not valid UTF-8 are replaced rather
     * than raising an error.
     */
    private String generateDocumentationFromPayload(byte[] payloadBytes, String organizationId) {
        String payloadText = new String(payloadBytes, StandardCharsets.UTF_8);
        String prompt = IflowDocumentationPromptBuilder.buildPrompt(payloadText);
        // The client is chosen per organization and by BatchType.DOCUMENTATION.
        OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION);
        String response = openAIClient.generateResponse(prompt);

        /* Guard: ensure the AI returned structured JSON, not an error message. */
        if (IflowDocumentationRenderer.parse(response) == null) {
            // Thrown before anything is persisted, so a non-JSON reply leaves the existing
            // documentation record untouched.
            throw new ApplicationException("OpenAI returned non-JSON documentation response");
        }

        // The raw response text is returned and stored, not the parsed form.
        return response;
    }

    /**
     * Returns {@code true} if the organization has both an OpenAI API key and a default model configured.
     */
    public boolean isAiConfigured(String organizationId) {
        // Both properties must exist and hold non-blank values. A whitespace-only value counts as
        // missing.
        Property apiKeyProperty = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey");
        boolean hasApiKey = apiKeyProperty != null && StringUtils.isNotBlank(apiKeyProperty.getValue());
        Property modelProperty = propertyDao.getByOrganizationIdAndName(organizationId, "openAiDefaultModel");
        boolean hasModel = modelProperty != null && StringUtils.isNotBlank(modelProperty.getValue());
        // For example, an API key that is set together with a blank model gives false.
        return hasApiKey && hasModel;
    }

    /*
     * Returns aggregate documentation statistics for a given agent.
     *
     * @param agentId        the agent identifier
     * @param organizationId the organization identifier
     * @return stats with completed, pending, failed, in_batch, and embedding counts
     */
    public IflowDocumentationStatsResponse getStats(String agentId, String organizationId) {
        // Each status count is a separate query, so the totals are not taken as a single snapshot.
        // A record that changes status between the queries can be counted twice or missed.
        int completedDocs = iflowDocumentationDao.countByStatusPerAgent(
                IflowDocumentationStatus.COMPLETED, agentId, organizationId);
        int pendingDocs = iflowDocumentationDao.countByStatusPerAgent(
                IflowDocumentationStatus.PENDING, agentId, organizationId);
        int failedDocs = iflowDocumentationDao.countByStatusPerAgent(
                IflowDocumentationStatus.FAILED, agentId, organizationId);
        int inBatchDocs = iflowDocumentationDao.countByStatusPerAgent(
                IflowDocumentationStatus.IN_BATCH, agentId, organizationId);

        // When embeddings are unavailable, no embedding queries run and all four embedding counts
        // are reported as 0.
        boolean embeddingAvailable = iflowDocumentationEmbeddingService.isEmbeddingAvailable();
        int completedEmbeddings = 0;
        int pendingEmbeddings = 0;
        int inBatchEmbeddings = 0;
        int failedEmbeddings = 0;
        if (embeddingAvailable) {
            completedEmbeddings = iflowDocumentationEmbeddingDao.countByStatusPerAgent(
                    IflowDocumentationEmbeddingStatus.COMPLETED, agentId, organizationId);
            // The pending count comes from its own DAO method rather than from a status count like
            // the other three.
            pendingEmbeddings = iflowDocumentationEmbeddingDao.countPendingByAgent(
                    agentId, organizationId);
            inBatchEmbeddings = iflowDocumentationEmbeddingDao.countByStatusPerAgent(
                    IflowDocumentationEmbeddingStatus.IN_BATCH, agentId, organizationId);
            failedEmbeddings = iflowDocumentationEmbeddingDao.countByStatusPerAgent(
                    IflowDocumentationEmbeddingStatus.FAILED, agentId, organizationId);
        }

        // The argument order must match the response constructor: document counts, then the flag,
        // then embedding counts. All the counts are ints, so swapping two of them still compiles.
        return new IflowDocumentationStatsResponse(
                completedDocs, pendingDocs, failedDocs, inBatchDocs,
                embeddingAvailable,
                completedEmbeddings, pendingEmbeddings, inBatchEmbeddings, failedEmbeddings
        );
    }

    /**
     * Returns documentation records with FAILED status for the given agent.
     *
     * @param agentId        the agent identifier
     * @param organizationId the organization identifier
     * @return list of failed documentation records
     */
    public List<FailedDocumentationInfo> getFailedDocumentations(String agentId, String organizationId) {
        return iflowDocumentationDao.findFailedDocumentationInfoPerAgent(agentId, organizationId);
    }
}
