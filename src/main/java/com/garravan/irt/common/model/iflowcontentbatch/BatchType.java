/*
 * Chooses whether a batch produces iFlow documentation text or documentation embeddings.
 */
package com.garravan.irt.common.model.iflowcontentbatch;

/**
 * Kind of content an OpenAI batch produces for iFlows.
 */
public enum BatchType {
    DOCUMENTATION,
    DOCUMENTATION_EMBEDDING
}
