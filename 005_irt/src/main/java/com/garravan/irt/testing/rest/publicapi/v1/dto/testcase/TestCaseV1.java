/*
 * Public V1 view of a test case, filled by TestCaseStructMapperV1Impl and returned in API
 * responses. The Schema annotations only shape the generated API description and do not check
 * values.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class TestCaseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String agentObjectId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Date creationDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String createdBy;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    ProcessingType processingType;

    /**
     * title carries no required mark, so the API description allows it to be absent.
     */
    String title;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    TestCaseType testCaseType;

    /**
     * The example value only appears in the API description and is not used as a default.
     */
    @Schema(example = "AUTO")
    String message;

    @Schema(example = "AUTO")
    String partner;
}
