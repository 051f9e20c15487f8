/*
 * Serializable value holder, filled once through the all-arguments constructor and read through
 * getters, bundling operation mapping, CPI agent, iFlow, agreement and B2B scenario identifiers
 * with the B2BMigrationRequestData they belong to.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class B2BMigrationPostProcessingData implements Serializable {

    private String operationMappingId;
    private String cpiAgentId;

    private String iflowName;
    private String iflowProcessDirectUrl;
    private String agreementId;
    private String agreementName;
    private String b2bScenarioName;

    private B2BMigrationRequestData b2bMigrationRequestData;

}
