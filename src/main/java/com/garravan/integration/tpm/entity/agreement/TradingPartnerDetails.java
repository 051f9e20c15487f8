/*
 * Jackson bean pointing by IdWrapper references at a trading partner and at its system instance,
 * sender and receiver identifiers and contact person. Each reference is written under its
 * UpperCamelCase key, or omitted when null.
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

@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class TradingPartnerDetails implements Serializable {

    private IdWrapper idForTradingPartner;
    private IdWrapper idForSystemInstance;
    private IdWrapper idForSenderIdentifier;
    private IdWrapper idForReceiverIdentifier;
    private IdWrapper idForContactPerson;
}
