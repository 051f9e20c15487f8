/*
 * Progress state of one cancellable documentation sync for an agent: its stage, its mode, counts
 * of regenerated documents, computed embeddings and failures, whether embeddings are available,
 * and a user-facing warning.
 */
package com.garravan.irt.ai.application.documentation.sync;

import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class IflowDocumentationSyncProcessContext extends AbstractProgressResult {

    private IflowDocumentationSyncStage stage;
    private String agentId;
    private IflowDocumentationSyncMode syncMode;
    private int docsRegenerated;
    private int embeddingsComputed;
    private int failedCount;
    private boolean embeddingAvailable;
    private String warning;

    public IflowDocumentationSyncProcessContext(
        String processId,
        String organizationId,
        String agentId,
        IflowDocumentationSyncMode syncMode
    ) {
        super(processId, organizationId);
        this.agentId = agentId;
        this.syncMode = syncMode;
        // Starts at STARTING with embeddingAvailable true; the real-time cost warning is set for
        // every sync mode.
        this.stage = IflowDocumentationSyncStage.STARTING;
        this.embeddingAvailable = true;
        setCancellable(true);
        this.warning = "Force sync uses real-time OpenAI API calls which will be more expensive than batch processing.";
    }
}
