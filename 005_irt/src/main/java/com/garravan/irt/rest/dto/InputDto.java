/*
 * Message body plus header and property maps, keyed by name.
 */
package com.garravan.irt.rest.dto;

import java.util.Map;

public record InputDto(
        String body,
        Map<String, String> headers,
        Map<String, String> properties
) {
}
