/*
 * Response body holding the testing template run ids, set through the generated all-arguments
 * constructor.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter
@AllArgsConstructor
@ToString
public class RunTestingTemplatesResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> testingTemplateRunIds;
}
