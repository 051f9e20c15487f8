/*
 * Holds a built module management report: the agent system id, the report file name and the CSV
 * content as raw bytes.
 */
package com.garravan.irt.testing.scenariopreparation.pi.report.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class ModuleManagementReport {
    private String agentSystemId;
    private String reportFileName;
    private byte[] csvReport;
}
