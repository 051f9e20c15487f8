package com.garravan.irt.ai.application.documentation.sync;

/**
 * Stage of an iFlow documentation sync process.
 */
public enum IflowDocumentationSyncStage {
    STARTING,
    LOADING_DATA,
    GENERATING_DOCUMENTATION,
    COMPUTING_EMBEDDINGS,
    COMPLETED,
    FAILED
}
