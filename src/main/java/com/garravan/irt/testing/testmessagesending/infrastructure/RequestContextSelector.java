/*
 * Holds one request context, fixed when the object is built, and returns that same object on every
 * call, so every caller asking for the agent's context shares it.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure;

import com.garravan.integration.common.entity.RequestContext;

import lombok.RequiredArgsConstructor;

/**
 * Holds the request context of the agent a message is sent through: the one used for calls to
 * the agent itself (runtime location lookup and the like), as opposed to the per-edge-cell
 * contexts built for sending.
 */
@RequiredArgsConstructor
public class RequestContextSelector {

    private final RequestContext agentRequestContext;

    public RequestContext getRequestContextForAgent() {
        return agentRequestContext;
    }
}
