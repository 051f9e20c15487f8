/*
 * Describes one B2B scenario inside an agreement template, read from PascalCase JSON as Id, Name
 * and Direction.
 */
package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A B2B scenario as defined in an agreement template.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class B2BScenarioInAgreementTemplate implements Serializable {

    private String id;
    private String name;
    private Direction direction;

    /**
     * Separate from B2BScenarioMetadata.Direction although the constants match, so values pass
     * between the two only by mapping the names.
     */
    public enum Direction {
        INBOUND,
        OUTBOUND
    }
}
