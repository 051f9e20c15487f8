/*
 * Runs one documentation sync for an agent of the context's organization, in two optional passes
 * chosen by the sync mode. The first generates documentation for iFlows that lack it or need it
 * regenerated; the second computes missing embeddings. Progress messages, counters, stage and
 * cancellation all live on the IflowDocumentationSyncProcessContext, which both passes update and
 * execute closes and returns. Items are processed one at a time: a failure is counted and logged
 * without stopping the pass, and cancellation is checked before each item.
 */
package com.garravan.irt.ai.application.documentation.sync;

import com.garravan.irt.ai.application.documentation.IflowDocumentationService;
import com.garravan.irt.ai.application.documentation.embedding.IflowDocumentationEmbeddingService;
import com.garravan.irt.ai.infrastructure.documentation.dto.GenerateDocumentationRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Runs a forced (real-time, non-batch) documentation sync of one agent, called by the
 * iflowDocumentationSyncRoute: generates missing, failed and pending documentation and/or computes
 * missing embeddings, depending on the sync mode. Stops between items when the process is cancelled.
 */
@Slf4j
@Service("iflowDocumentationSyncService")
@RequiredArgsConstructor
public class IflowDocumentationSyncService {

    private final AgentSearchService agentSearchService;
    private final IflowDocumentationSyncDataLoader iflowDocumentationSyncDataLoader;
    private final IflowDocumentationService iflowDocumentationService;
    private final IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService;

    /**
     * Exceptions from the agent lookup or the data loaders are not caught here, so they end the
     * call without setting a final stage or calling finish().
     */
    public IflowDocumentationSyncProcessContext execute(IflowDocumentationSyncProcessContext context) {
        log.debug("#execute: processId={}, agentId={}, mode={}", context.getRequestId(), context.getAgentId(), context.getSyncMode());
        String organizationId = context.getOrganizationId();
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(context.getAgentId(), organizationId);
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        IflowDocumentationSyncMode syncMode = context.getSyncMode();

        context.setStage(IflowDocumentationSyncStage.LOADING_DATA);
        // EMBEDDINGS_ONLY skips generation and DOCUMENTATION_ONLY skips the embedding pass; any
        // other mode, such as BOTH, runs both.
        if (syncMode != IflowDocumentationSyncMode.EMBEDDINGS_ONLY) {
            generateDocumentation(context, additionalData);
        }
        // A cancellation during generation also skips the embedding pass.
        if (syncMode != IflowDocumentationSyncMode.DOCUMENTATION_ONLY && !context.isCancelled()) {
            computeEmbeddings(context, additionalData);
        }

        // FAILED only when something failed and nothing succeeded: 3 failures with 0
        // documentations and 0 embeddings give FAILED, while 3 failures with 1 documentation give
        // COMPLETED. A cancelled run with no failures ends as COMPLETED, and the message below
        // says cancelled.
        context.setStage(context.getFailedCount() > 0 && context.getDocsRegenerated() + context.getEmbeddingsComputed() == 0
            ? IflowDocumentationSyncStage.FAILED
            : IflowDocumentationSyncStage.COMPLETED);
        context.logProgress("Sync %s: %d documentation(s) generated, %d embedding(s) computed, %d failed.".formatted(
            context.isCancelled() ? "cancelled" : "finished",
            context.getDocsRegenerated(), context.getEmbeddingsComputed(), context.getFailedCount()));
        context.finish();
        return context;
    }

    private void generateDocumentation(IflowDocumentationSyncProcessContext context, Agent.AdditionalData additionalData) {
        DocumentationSyncInput input = iflowDocumentationSyncDataLoader.loadDocumentationSyncInput(
            context.getAgentId(), context.getOrganizationId(), additionalData);
        // Never-documented iFlows come first, then those to regenerate. Ids are appended as they
        // come, without removing duplicates.
        List<String> trackedObjectIds = new ArrayList<>();
        input.trackedObjectsWithoutDocs().stream().map(TrackedObjectShortInfo::getId).forEach(trackedObjectIds::add);
        input.documentationsToRegenerate().stream().map(IflowDocumentation::getTrackedObjectId).forEach(trackedObjectIds::add);
        context.setStage(IflowDocumentationSyncStage.GENERATING_DOCUMENTATION);
        context.logProgress("Generating documentation for %d iFlow(s).".formatted(trackedObjectIds.size()));
        // Embeds inline only in BOTH mode, and only when both the context flag and the embedding
        // service allow it.
        boolean embed = context.getSyncMode() == IflowDocumentationSyncMode.BOTH && context.isEmbeddingAvailable()
            && iflowDocumentationEmbeddingService.isEmbeddingAvailable();
        for (String trackedObjectId : trackedObjectIds) {
            // Checked before each item, so an item already started always finishes; execute then
            // sets the final stage.
            if (context.isCancelled()) {
                return;
            }
            // Used only in progress messages; an id missing from the map is shown as the id
            // itself.
            String name = input.trackedObjectIdToName().getOrDefault(trackedObjectId, trackedObjectId);
            try {
                iflowDocumentationService.generateAndStoreDocumentation(
                    new GenerateDocumentationRequest(trackedObjectId, context.getAgentId(), true, false, embed),
                    context.getOrganizationId(), false);
                context.setDocsRegenerated(context.getDocsRegenerated() + 1);
                // With embed on, the same call produces the embedding, so both counters rise
                // together.
                if (embed) {
                    context.setEmbeddingsComputed(context.getEmbeddingsComputed() + 1);
                }
                context.logProgress("Documentation of %s is generated.".formatted(name));
            } catch (Exception ex) {
                log.warn("#generateDocumentation: failed for trackedObjectId={}", trackedObjectId, ex);
                context.setFailedCount(context.getFailedCount() + 1);
                context.logProgress("Documentation of %s failed: %s".formatted(name, ex.getMessage()));
            }
        }
    }

    private void computeEmbeddings(IflowDocumentationSyncProcessContext context, Agent.AdditionalData additionalData) {
        // When the database cannot hold embeddings, the pass ends before loading anything and the
        // context records embeddings as unavailable.
        if (!iflowDocumentationEmbeddingService.isEmbeddingAvailable()) {
            context.setEmbeddingAvailable(false);
            context.logProgress("Embeddings are not available in the database, skipping embedding computation.");
            return;
        }
        List<IflowDocumentation> documentations = iflowDocumentationSyncDataLoader.loadDocumentationsNeedingEmbedding(
            context.getAgentId(), context.getOrganizationId(), additionalData);
        context.setStage(IflowDocumentationSyncStage.COMPUTING_EMBEDDINGS);
        context.logProgress("Computing embeddings for %d documentation(s).".formatted(documentations.size()));
        for (IflowDocumentation documentation : documentations) {
            if (context.isCancelled()) {
                return;
            }
            try {
                // Each documentation is embedded separately; a failure is counted and the loop
                // moves on to the next one.
                iflowDocumentationEmbeddingService.computeAndStoreEmbedding(documentation, context.getOrganizationId(), false);
                context.setEmbeddingsComputed(context.getEmbeddingsComputed() + 1);
            } catch (Exception ex) {
                log.warn("#computeEmbeddings: failed for documentationId={}", documentation.getId(), ex);
                context.setFailedCount(context.getFailedCount() + 1);
                context.logProgress("Embedding of documentation %s failed: %s".formatted(documentation.getId(), ex.getMessage()));
            }
        }
    }
}
