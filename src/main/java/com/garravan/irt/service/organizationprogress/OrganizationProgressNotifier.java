/*
 * Publishes organization progress events through Spring's ApplicationEventPublisher, which hands
 * them to whatever listeners the application context has registered.
 */
package com.garravan.irt.service.organizationprogress;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Publishes the onboarding milestones of an organization as Spring application events.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OrganizationProgressNotifier {

    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Logs the event at debug level, then publishes it unchanged.
     */
    public void publishEvent(OrganizationProgressEvent event) {
        log.debug("#publishEvent: {}", event);
        applicationEventPublisher.publishEvent(event);
    }

    /**
     * Convenience path for agent creation: the event carries only the agent's organization ID and
     * the AGENT_CREATED type.
     */
    public void publishAgentCreatedOrganizationProgressEvent(Agent agent) {
        publishEvent(new OrganizationProgressEvent(agent.getOrganizationId(), OrganizationProgressEventType.AGENT_CREATED));
    }
}
