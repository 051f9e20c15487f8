/*
 * Keeps sync process contexts in memory, keyed by request id, so a started process can be looked
 * up later by that id. Entries are held for each application instance separately and are lost on
 * restart.
 */
package com.garravan.irt.ai.infrastructure.documentation.sync;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncProcessContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IflowDocumentationSyncProcessManager {

    /**
     * Expiry counts from the last put, so registering the same id again restarts the twelve-hour
     * window.
     */
    private final Cache<String, IflowDocumentationSyncProcessContext> processContextCache = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();

    public void register(IflowDocumentationSyncProcessContext context) {
        log.debug("#register: processId={}", context.getRequestId());
        // Registering an existing request id replaces the earlier context.
        this.processContextCache.put(context.getRequestId(), context);
    }

    /**
     * Never returns null: an unknown or expired id raises an ApplicationException.
     */
    public IflowDocumentationSyncProcessContext get(String processId) {
        IflowDocumentationSyncProcessContext ctx = this.processContextCache.getIfPresent(processId);
        if (ctx == null) {
            throw new ApplicationException("IflowDocumentationSyncProcessContext with processId %s not found".formatted(processId));
        }
        return ctx;
    }
}
