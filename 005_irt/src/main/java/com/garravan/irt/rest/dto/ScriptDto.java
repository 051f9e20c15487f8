/*
 * Pairs script code with a function string and applies no validation.
 */
package com.garravan.irt.rest.dto;

public record ScriptDto(
        String code,
        String function
) {
}
