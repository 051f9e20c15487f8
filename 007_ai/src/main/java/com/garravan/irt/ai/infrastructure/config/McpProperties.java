/*
 * Binds the garravan.ai.mcp properties and turns the configured list of allowed browser origins
 * into a set for lookups.
 */
package com.garravan.irt.ai.infrastructure.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "garravan.ai.mcp")
public class McpProperties {

    /**
     * Allowed browser origins for the MCP endpoint (Origin header).
     */
    private List<String> allowedOrigins = List.of();

    /**
     * Builds a new set on each call, keeping trimmed non-blank entries in configured order without
     * duplicates, e.g. [" a ", "", "a"] gives {"a"}.
     */
    public Set<String> getAllowedOriginsSet() {
        Set<String> result = new LinkedHashSet<>();
        for (String origin : allowedOrigins) {
            String trimmed = origin.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
