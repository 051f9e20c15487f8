/*
 * Bundles an InputDto and a ScriptDto into one immutable record.
 */
package com.garravan.irt.rest.dto;

public record GroovyIdeDeepLinkTokenDto(
        InputDto input,
        ScriptDto script
) {
}
