/*
 * Carries a token and referrer URL; when validated, Bean Validation rejects either if null, empty
 * or whitespace-only.
 */
package com.garravan.irt.rest.dto;

import jakarta.validation.constraints.NotBlank;

public record GroovyIdeDeeplinkRequestDto(
        @NotBlank(message = "token must not be empty")
        String token,

        @NotBlank(message = "referrerUrl must not be empty")
        String referrerUrl
) {
}
