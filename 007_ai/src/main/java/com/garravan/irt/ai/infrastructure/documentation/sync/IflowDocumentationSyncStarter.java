/*
 * Starts an asynchronous documentation embedding sync. It creates a context with a fresh random id
 * and logs a start message on it. It registers the context with the process manager, then queues
 * it on the SEDA route. The id is returned so the caller can look up progress later.
 */
package com.garravan.irt.ai.infrastructure.documentation.sync;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncMode;
import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncProcessContext;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class IflowDocumentationSyncStarter {

    private final ProducerTemplate producerTemplate;
    private final IflowDocumentationSyncProcessManager processManager;

    public String start(String agentId, String organizationId, IflowDocumentationSyncMode syncMode) {
        log.debug("#start: organizationId={}, agentId={}, syncMode={}", organizationId, agentId, syncMode);
        String processId = UUID.randomUUID().toString();
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext =
            new IflowDocumentationSyncProcessContext(processId, organizationId, agentId, syncMode);
        iflowDocumentationSyncProcessContext.logProgress("Documentation embedding sync process started (mode: %s).".formatted(syncMode));
        // Registration happens before sending, so the returned id can already be looked up even if
        // the route picks up the context immediately.
        processManager.register(iflowDocumentationSyncProcessContext);
        // Sending to the SEDA endpoint only enqueues the context; the sync itself runs on the
        // route's consumer thread after this method returns.
        producerTemplate.sendBody(IflowDocumentationSyncPipeline.IFLOW_DOCUMENTATION_SYNC_ROUTE, iflowDocumentationSyncProcessContext);
        return processId;
    }
}
