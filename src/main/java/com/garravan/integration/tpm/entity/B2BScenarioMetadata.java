/*
 * Holds one B2B scenario of an agreement as the TPM listing returns it, plus the agreement id that
 * B2BScenarioClient sets. From the inherited details id and object id it builds the source string
 * used to find the scenario again.
 */
package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A B2B scenario (transaction) of an agreement.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class B2BScenarioMetadata extends TpmObjectMetadata {

    /**
     * Absent from the listing JSON; B2BScenarioClient fills it from the agreement it read.
     */
    private String agreementId;
    private Direction direction;
    /**
     * EDITED while the scenario has changes that are not yet applied to the agreement.
     */
    private String updateStatus;

    /**
     * Its B2B scenario details id and its own id joined by '|': the name of its tracked object.
     */
    @JsonIgnore
    public String getSource() {
        // Details D1 and scenario S7 give "D1|S7", and a null details id gives "null|S7".
        // JsonIgnore keeps this out of the JSON.
        return getB2bScenarioDetailsId() + "|" + getObjectId();
    }

    public enum Direction {
        INBOUND,
        OUTBOUND
    }
}
