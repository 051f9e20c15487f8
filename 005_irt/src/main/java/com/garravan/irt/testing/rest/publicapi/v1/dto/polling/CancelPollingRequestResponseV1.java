/*
 * Wraps the single required text message returned when a polling request is canceled, set through
 * the all-arguments constructor and read through generated getters.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.polling;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class CancelPollingRequestResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Information about which part of the polling request was canceled", example = "Agent polling request will be canceled")
    private String message;

}
