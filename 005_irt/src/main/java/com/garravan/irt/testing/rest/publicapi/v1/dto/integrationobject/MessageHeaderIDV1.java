/*
 * Identifies a message header on the public v1 API. The three fields marked REQUIRED only change
 * the generated OpenAPI schema; the other three stay optional there.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageHeaderIDV1 {

    private String senderPartyID;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String senderComponentID;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String interfaceName;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String interfaceNamespace;

    private String receiverPartyID;

    private String receiverComponentID;
}
