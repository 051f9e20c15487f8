/*
 * Selects whether a sync regenerates documentation, computes embeddings, or both.
 */
package com.garravan.irt.ai.application.documentation.sync;

public enum IflowDocumentationSyncMode {
    DOCUMENTATION_ONLY,
    EMBEDDINGS_ONLY,
    BOTH
}
