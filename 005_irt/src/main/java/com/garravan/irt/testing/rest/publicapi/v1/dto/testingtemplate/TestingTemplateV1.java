/*
 * Public API view of a testing template, filled by TestingTemplateStructMapperV1. The identity,
 * creation and flag fields are marked required in the schema; the counters and last run status are
 * optional, so the counters read 0 and the status null when never set.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestingTemplateV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String title;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String createdBy;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean scheduled;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean emailNotification;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean useDefaultTestSystems;

    /**
     * These primitive counters default to 0 rather than null when never set, and are not marked
     * required in the schema.
     */
    private int totalRuns;

    private int totalSuccessfulRuns;

    private int countOfInboundMessages;

    private TestRunStatus lastRunStatus;

    private int countOfTestCases;

    /**
     * Filled from the model's countOfAllRecordings by the mapper.
     */
    private int countOfRecordings;
}
