/*
 * Request body for an operation mapping usage report: organization id, agent id and raw message
 * statistics bytes.
 */
package com.garravan.irt.changetracking.operationmappingusage.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GenerateOperationMappingUsageReportRequest {

    private String organizationId;

    private String agentId;

    private byte[] messagesStatistic;
}
