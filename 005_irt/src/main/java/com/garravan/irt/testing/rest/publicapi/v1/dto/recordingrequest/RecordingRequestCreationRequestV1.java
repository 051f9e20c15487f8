/*
 * Request body for creating recording requests from a required list of models. Three further
 * settings are hidden from the generated API schema; activateChangeList defaults to true and
 * doNotUpdateModules to false.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RecordingRequestCreationRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<RecordingRequestModelV1> recordingRequestModels;
    @Schema(hidden = true)
    private boolean activateChangeList = true;
    @Schema(hidden = true)
    private List<String> integrationObjectIdsWithPassword;
    @Schema(hidden = true)
    private boolean doNotUpdateModules = false;

}
