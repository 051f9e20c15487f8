/*
 * One row of usage data for a sender and receiver interface pair, with message counts by status
 * and a test case count. Lombok generates the accessors, equals, hashCode and toString.
 */
package com.garravan.irt.changetracking.operationmappingusage.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

@Data
public class OperationMappingUsageDto {

    private String scenarioId;

    private String senderPartner;

    private String senderComponent;

    private String receiverPartner;

    private String receiverComponent;

    private String interfaceName;

    private String interfaceNamespace;

    /**
     * The counters are left out of equals and hashCode, so rows with the same scenario, parties
     * and interface compare equal whatever their counts.
     */
    @EqualsAndHashCode.Exclude
    private int countErrorMessage;

    @EqualsAndHashCode.Exclude
    private int countScheduledMessage;

    @EqualsAndHashCode.Exclude
    private int countSuccessfulMessage;

    @EqualsAndHashCode.Exclude
    private int countTerminatedWithErrorsMessage;

    @EqualsAndHashCode.Exclude
    private int numberOfTestCases;

    public String getScenarioInterface() {
        return defaultIfBlank(senderPartner, "") + "|"
            + defaultIfBlank(senderComponent, "") + "|"
            + defaultIfBlank(interfaceName, "") + "|"
            + defaultIfBlank(interfaceNamespace, "") + "|"
            + defaultIfBlank(receiverPartner, "") + "|"
            + defaultIfBlank(receiverComponent, "");
    }
}
