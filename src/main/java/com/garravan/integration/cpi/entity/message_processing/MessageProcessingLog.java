/*
 * Maps one message processing log entry: Jackson reads UpperCamelCase JSON keys such as
 * MessageGuid into these camelCase fields and ignores unknown keys, while equality and hash code
 * look at messageGuid only. The runs list starts empty and is filled afterwards, linking each log
 * to its MessageProcessingLogRun entries, which in turn hold their steps.
 */
package com.garravan.integration.cpi.entity.message_processing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Entry of /api/v1/MessageProcessingLogs. Two logs are equal when their message guids are.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class MessageProcessingLog implements Serializable {

    /**
     * Because only this field is included, two logs with a null guid are equal, and changing the
     * guid of a log already held in a HashSet makes it unreachable there.
     */
    @EqualsAndHashCode.Include
    private String messageGuid;
    private String correlationId;
    private String integrationFlowName;
    private String status;
    private String logLevel;
    private Date logStart;
    private Date logEnd;

    /**
     * Filled by MessageProcessingLogClient.getRunsMetadata callers, not part of the log entry.
     */
    private List<MessageProcessingLogRun> runs = new ArrayList<>();
}
