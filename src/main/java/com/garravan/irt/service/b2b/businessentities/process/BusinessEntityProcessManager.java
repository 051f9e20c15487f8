/*
 * Keeps process contexts in an in-memory Caffeine cache, so they live only as long as this bean.
 * Entries are keyed by the context's getRequestId(), and the lookup expects that key to be the
 * process id handed to callers.
 */
package com.garravan.irt.service.b2b.businessentities.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Registry of running and finished business entity processes; contexts expire 12 hours after
 * registration.
 */
@Service
public class BusinessEntityProcessManager {

    /**
     * Expiry counts from the last write. Register is the only put, so a process that is still
     * running 12 hours after it started disappears from lookups.
     */
    private final Cache<String, AbstractBusinessEntityProcessContext> processContextCache = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();

    void register(AbstractBusinessEntityProcessContext context) {
        processContextCache.put(context.getRequestId(), context);
    }

    public AbstractBusinessEntityProcessContext getBusinessEntityProcessContext(String processId) {
        // An id that was never registered, has expired or was evicted gives the same not-found
        // exception, so callers cannot tell these cases apart.
        AbstractBusinessEntityProcessContext context = processContextCache.getIfPresent(processId);
        if (context == null) {
            throw new ApplicationException("Business entity process with id %s not found".formatted(processId));
        }
        return context;
    }
}
