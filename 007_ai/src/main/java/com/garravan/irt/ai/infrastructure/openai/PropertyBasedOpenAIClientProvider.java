/*
 * Builds and caches one OpenAIClient per organization, reading the API key and chat model from
 * that organization's stored properties. Chat and embedding clients live in two separate caches
 * with the same limits and share resolveApiKey; embedding clients always use a fixed model. Cached
 * clients are dropped after an hour without access or when more than 100 are held, and the removal
 * listeners close them. evictClient clears both caches for an organization, so the next request
 * reads the properties again.
 */
package com.garravan.irt.ai.infrastructure.openai;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.service.openai.OpenAiClientCacheEvictor;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;

import io.micrometer.common.util.StringUtils;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PropertyBasedOpenAIClientProvider implements OpenAiClientCacheEvictor {

    /**
     * Embedding clients always use this model; no property can change it.
     */
    private static final String DEFAULT_EMBEDDING_MODEL = "text-embedding-3-large";

    /**
     * Defaults to true when the property is not set, and is passed to every client built here.
     */
    @Value("${irt.use-proxy-for-connections:true}")
    private boolean useProxyForConnections;

    /**
     * Every client uses this base URL unless the property overrides it.
     */
    @Value("${irt.openai.base-url:https://api.openai.com/v1}")
    private String openAiBaseUrl;

    private final PropertyDao propertyDao;

    /**
     * Chat clients keyed by organization id; the listener closes a client on every removal cause,
     * whether size, expiry or explicit invalidation.
     */
    private final Cache<String, OpenAIClient> clientCache = Caffeine.newBuilder()
        .maximumSize(100)
        .expireAfterAccess(1, TimeUnit.HOURS)
        .removalListener((String key, OpenAIClient client, RemovalCause cause) -> {
            if (client != null) {
                client.close();
            }
        })
        .build();

    /**
     * Kept apart from clientCache so one organization can hold a chat client and an embedding
     * client under the same key.
     */
    private final Cache<String, OpenAIClient> embeddingClientCache = Caffeine.newBuilder()
        .maximumSize(100)
        .expireAfterAccess(1, TimeUnit.HOURS)
        .removalListener((String key, OpenAIClient client, RemovalCause cause) -> {
            if (client != null) {
                client.close();
            }
        })
        .build();

    /**
     * Routes to an embedding client when the batch type is {@link BatchType#DOCUMENTATION_EMBEDDING},
     * otherwise returns the chat client.
     */
    public OpenAIClient getClient(String organizationId, BatchType batchType) {
        // Calling equals on the constant makes a null batchType fall through to the chat client.
        if (BatchType.DOCUMENTATION_EMBEDDING.equals(batchType)) {
            return getEmbeddingClient(organizationId);
        }
        return getClient(organizationId);
    }

    public OpenAIClient getClient(String organizationId) {
        // Checked before the cache lookup because Caffeine rejects null keys; blank ids are
        // refused too.
        if (StringUtils.isBlank(organizationId)) {
            throw new IllegalArgumentException(
                "Organization id must not be blank"
            );
        }

        // The loader runs only on a cache miss; if it throws, nothing is cached, so the next call
        // retries the property lookups.
        return clientCache.get(organizationId, key -> {
            // The key is resolved before the model, so an organization missing both gets the
            // missing-key error.
            String apiKey = resolveApiKey(organizationId);

            Property propertyModelKey = propertyDao.getByOrganizationIdAndName(organizationId, "openAiDefaultModel");
            // The model property must exist and be non-blank; otherwise the load fails and no
            // client is cached.
            if (propertyModelKey != null && !StringUtils.isBlank(propertyModelKey.getValue())) {
                String model = propertyModelKey.getValue();

                return new OpenAIClient(apiKey, model, useProxyForConnections, openAiBaseUrl);
            } else {
                throw new IllegalArgumentException(
                    String.format(
                        "Missing OpenAI model for organizationId=%s",
                        organizationId
                    )
                );
            }
        });
    }

    public OpenAIClient getEmbeddingClient(String organizationId) {
        if (StringUtils.isBlank(organizationId)) {
            throw new IllegalArgumentException(
                "Organization id must not be blank"
            );
        }

        return embeddingClientCache.get(organizationId, key -> {
            String apiKey = resolveApiKey(organizationId);
            // Only the API key is read from properties here, so a missing chat model does not
            // block embeddings.
            return new OpenAIClient(apiKey, DEFAULT_EMBEDDING_MODEL, useProxyForConnections, openAiBaseUrl);
        });
    }

    private String resolveApiKey(String organizationId) {
        // The stored key is encrypted and is decrypted each time a client is built, so the plain
        // key is only handed to the client.
        Property propertyOpenAiKey = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey");
        if (propertyOpenAiKey != null && !StringUtils.isBlank(propertyOpenAiKey.getValue())) {
            GarravanCipher garravanCipher = GarravanCipher.create();
            return garravanCipher.decrypt(propertyOpenAiKey.getValue());
        } else {
            throw new IllegalArgumentException(
                String.format(
                    "Missing OpenAI API key for organizationId=%s",
                    organizationId
                )
            );
        }
    }

    @Override
    public void evictClient(String organizationId) {
        // Invalidation fires the removal listeners, which close the old clients before the next
        // call builds new ones.
        clientCache.invalidate(organizationId);
        embeddingClientCache.invalidate(organizationId);
    }

}
