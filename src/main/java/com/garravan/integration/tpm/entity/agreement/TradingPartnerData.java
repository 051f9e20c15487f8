/*
 * Jackson bean for the trading-partner side of an agreement body: a role, a type system reference
 * with its version string, and AliasWrapper references for the system instance, the identifiers in
 * the own and company type systems and the contact person role. Null fields are omitted when
 * written.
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
public class TradingPartnerData implements Serializable {

    private String role;
    private AliasWrapper aliasForSystemInstance;
    private IdWrapper typeSystem;
    private String typeSystemVersion;
    private AliasWrapper aliasForIdentifierInOwnTS;
    private AliasWrapper aliasForIdentifierInCompanyTS;
    private AliasWrapper aliasForContactPersonRole;
}
