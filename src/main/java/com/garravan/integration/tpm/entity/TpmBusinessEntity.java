/*
 * Holds the list metadata shared by company, subsidiary, trading partner and communication partner
 * profiles. Which kind a profile is comes only from the object type the reading client stamps.
 */
package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Company profile, subsidiary, trading partner or communication partner.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class TpmBusinessEntity extends TpmObjectMetadata {

    /**
     * Read from ShortName, and null when the answer omits it.
     */
    private String shortName;
    /**
     * Subsidiaries: id of their company profile.
     */
    private String parentId;
}
