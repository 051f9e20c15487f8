/*
 * Maps one step of a run, with its ids, activity, status, error text and timestamps read through
 * UpperCamelCase keys, while unknown keys are ignored. The step refers to its run by runId. Two
 * extra fields are absent from the JSON, the log guid and the first-log flag; after parsing they
 * hold null and false until the caller sets them.
 */
package com.garravan.integration.cpi.entity.message_processing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Entry of /api/v1/MessageProcessingLogRuns('{runId}')/RunSteps.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class MessageProcessingLogRunStep implements Serializable {

    private String runId;
    private String stepId;
    private String modelStepId;
    private String childModelStepId;
    /**
     * Boxed, so a missing child count stays null instead of zero.
     */
    private Integer childCount;
    private String activity;
    private String status;
    private String error;
    private String branchId;
    private Date stepStart;
    private Date stepStop;

    /**
     * Guid of the log the step's run belongs to; set by the caller.
     */
    private String messageProcessingLogId;

    /**
     * Set by the polling services when the step belongs to the first log of a chain.
     */
    private boolean relatesToFirstMpl;
}
