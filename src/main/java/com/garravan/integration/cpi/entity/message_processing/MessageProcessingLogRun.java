/*
 * Maps one run of a message processing log, using the same UpperCamelCase key mapping as the log
 * itself. Beyond the fields read from JSON it carries the owning log's guid and a step list, and
 * this class fills neither, so a freshly parsed run has a null guid and an empty step list.
 */
package com.garravan.integration.cpi.entity.message_processing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Entry of /api/v1/MessageProcessingLogs('{guid}')/Runs.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class MessageProcessingLogRun implements Serializable {

    private String id;
    private Date runStart;
    private Date runStop;
    private String overallState;
    private String logLevel;

    /**
     * Guid of the log the run belongs to; set by the client.
     */
    private String messageProcessingLogId;

    /**
     * Filled on demand from /api/v1/MessageProcessingLogRuns('{id}')/RunSteps.
     */
    private List<MessageProcessingLogRunStep> runSteps = new ArrayList<>();
}
