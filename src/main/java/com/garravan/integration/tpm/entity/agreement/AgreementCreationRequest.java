/*
 * Body sent to create an agreement, written as PascalCase JSON with null fields left out, so only
 * what the caller sets is sent. The nested data objects carry the company, partner and transaction
 * choices.
 */
package com.garravan.integration.tpm.entity.agreement;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of an agreement creation in the TPM API (PascalCase JSON).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class AgreementCreationRequest implements Serializable {

    private String name;
    private String description;
    private String version;
    private String ownerId;
    /**
     * A primitive, so NON_NULL never drops it: Shared is always written, as false when not set.
     */
    private boolean shared;
    /**
     * Version id of the agreement template the agreement is created from.
     */
    private String parentId;
    private String sourceTemplateName;
    /**
     * Written as B2bScenarioDetailsId under the UpperCamelCase strategy.
     */
    private String b2bScenarioDetailsId;
    private TransactionOption transactionOption;
    private CompanyData companyData;
    private TradingPartnerData tradingPartnerData;
    private TradingPartnerDetails tradingPartnerDetails;
    private CommunicationPartnerData communicationPartnerData;
}
