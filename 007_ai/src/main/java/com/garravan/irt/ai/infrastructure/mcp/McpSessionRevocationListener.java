package com.garravan.irt.ai.infrastructure.mcp;

import com.garravan.irt.ai.infrastructure.config.McpSessionAuthStore;
import com.garravan.irt.common.model.event.UserDeletedEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listener which handles user deleted event.
 * It invalidates the stored MCP session authentication of the deleted technical user.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class McpSessionRevocationListener {

    private final McpSessionAuthStore sessionAuthStore;

    @EventListener
    public void onUserDeleted(final UserDeletedEvent event) {
        sessionAuthStore.invalidateByPrincipal(event.getOrganizationId(), event.getTechnicalId());
    }
}
