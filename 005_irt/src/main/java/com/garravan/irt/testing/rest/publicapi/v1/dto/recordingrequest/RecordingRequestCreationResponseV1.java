/*
 * Result of creating recording requests, holding two required lists of ids. The all-arguments
 * constructor takes them in field order, so reordering the fields changes its parameters.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class RecordingRequestCreationResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> usedTestingTemplateIds;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> recordingRequestIds;

}
