package com.garravan.irt.rest.dto;

import com.garravan.irt.common.model.Agent;

import java.util.List;

/**
 * Payload of a Groovy IDE deep link.
 */
public record GroovyIdeDeepLinkResponse(
        String scriptType,
        String script,
        String input,
        List<NameValue> headers,
        List<NameValue> properties,
        Agent agent
) {
}
