/*
 * Public body naming a test run, a map from old to new correlation ids and whether to start
 * polling afterwards. The schema marks the id and the map as required, but only validate()
 * enforces that, so callers must run it before using the values.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.exception.ApplicationException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Replaces the correlation ids (order numbers) of the inbound baseline results of a test run,
 * optionally starting polling afterwards.
 */
@Getter
@Setter
@ToString
@Schema(description = "Test run inbound correlation update request")
public class TestRunInboundCorrelationUpdateRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testRunId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Old correlation id to new correlation id")
    private Map<String, String> oldCorrelationIdToNew;

    /**
     * A primitive, so an omitted value reads as false.
     */
    @Schema(defaultValue = "false")
    private boolean startPollingAfterCorrelation;

    public void validate() {
        if (StringUtils.isBlank(testRunId)) {
            throw new ApplicationException("testRunId must be set");
        }
        if (MapUtils.isEmpty(oldCorrelationIdToNew)) {
            throw new ApplicationException("oldCorrelationIdToNew must contain at least one entry");
        }
        // Each pair is checked only after the map itself passed; the exception leaves forEach at
        // the first blank key or value, so an entry A1 mapped to a blank string fails here.
        oldCorrelationIdToNew.forEach((oldCorrelationId, newCorrelationId) -> {
            if (StringUtils.isBlank(oldCorrelationId) || StringUtils.isBlank(newCorrelationId)) {
                throw new ApplicationException("Correlation ids in oldCorrelationIdToNew must not be blank");
            }
        });
    }
}
