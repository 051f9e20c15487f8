/*
 * Response body that holds one string, the request id of a modules update, set through the Lombok
 * all-args constructor and exposed with a generated getter, setter and toString.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class RemoveAllModulesResponse {

    @Schema(
        description = "PRO modules update request id",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private String requestId;

}
