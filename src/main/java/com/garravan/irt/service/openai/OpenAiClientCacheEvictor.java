/*
 * Contract for removing one organization's cached OpenAI client by organization ID.
 */
package com.garravan.irt.service.openai;

/**
 * Drops the cached OpenAI client of an organization, e.g. after its OpenAI settings changed.
 */
public interface OpenAiClientCacheEvictor {

    void evictClient(String organizationId);
}
