/*
 * Request body naming the recording requests to start, plus three options hidden from the API
 * documentation. Hidden only affects the generated schema; Lombok still generates setters for
 * these fields.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class StartRecordingRequestRequestV1 {

    @Schema(requiredMode = REQUIRED)
    List<String> recordingRequestIds;

    /**
     * Defaults to true, so the change list is activated unless the body sets this field to false.
     */
    @Schema(hidden = true)
    boolean activateChangeList = true;

    @Schema(hidden = true)
    List<String> integrationObjectIdsWithPassword;

    /**
     * Defaults to false, so modules are updated unless the body sets this field to true.
     */
    @Schema(hidden = true)
    boolean doNotUpdateModules = false;
}
