/*
 * Describes the PRO-specific data of an integration object in v1 responses: its id, the
 * MessageHeaderIDV1 identifying it, module and validation flags, and optional tracking and
 * scenario details. It is a plain Lombok bean with no logic, and its schema annotations only shape
 * the published API description.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ProIntegrationObjectDataV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private MessageHeaderIDV1 header;

    /**
     * The three flags are primitive booleans, so an instance that never sets them reports false
     * rather than null, which fits their REQUIRED marking.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Whether at least one Garravan Agent module or SAP Log module added to communication channel's module chain")
    private boolean hasIrtModules;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "True if the integration scenario has validation errors")
    private boolean hasValidationErrors;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "True if the integration scenario has validation warnings")
    private boolean hasValidationWarnings;

    private String trackedObjectId;

    private String integrationFlowTitle;

    private ProcessingType scenarioProcessingType;

    @Schema(description = "For ICO this is a string \"dir://ICO/<ico id retrieved from getIntegrationFlows WS>\"," +
        " for IFlow this is a string \"dir://IFLOW/<iflow name retrieved from getIntegrationFlows WS>\". " +
        "Scenario id is critical for noninvasive messages logging approaches (SAP Log Module, ICO Logging)." +
        " If it's not initialized during synchronization, polling for these approaches won't work")
    private String scenarioId;
}
