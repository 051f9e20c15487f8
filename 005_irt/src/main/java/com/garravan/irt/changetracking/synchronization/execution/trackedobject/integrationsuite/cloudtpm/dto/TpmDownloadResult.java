/*
 * Pairs an aggregated TPM object with the result of downloading its payload, so one value carries
 * both; Lombok adds getters and a constructor taking the two in field order.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.dto;

import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Result of downloading TPM object
 *
 */

@Getter
@AllArgsConstructor
public class TpmDownloadResult {
    private AggregatedTpmObject aggregatedTpmObject;
    private PayloadDownloadResult payloadDownloadResult;
}
