/*
 * Holds one agreement template version. It adds to TpmObjectMetadata the version group, version
 * number, references and two sets of administrative data, and it picks which of those two sets
 * reflects the latest change.
 */
package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One version of an agreement template.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class AgreementTemplateMetadata extends TpmObjectMetadata {

    /**
     * Id shared by all versions of the template.
     */
    private String versionGroupId;
    private Integer versionNumber;
    /**
     * Administrative data of the template itself.
     */
    private AdministrativeData administrativeData;
    /**
     * Administrative data of its B2B scenario details (read separately by the client).
     */
    private AdministrativeData b2bScenarioDetailsAdministrativeData;
    /**
     * Starts as an empty list, so a template read without TpmObjectReferences still gives a list
     * to iterate.
     */
    private List<TpmObjectReference> tpmObjectReferences = new ArrayList<>();

    /**
     * @return whichever of the template's and its B2B scenario details' administrative data was
     * modified last (a change of the scenarios is a change of the template version)
     */
    public AdministrativeData resolveLatestAdministrativeData() {
        // Without a dated details set, the template's data is returned if present; otherwise the
        // details data is returned, which may itself be null or undated.
        if (b2bScenarioDetailsAdministrativeData == null || b2bScenarioDetailsAdministrativeData.getModifiedAt() == null) {
            return administrativeData != null ? administrativeData : b2bScenarioDetailsAdministrativeData;
        }
        if (administrativeData == null || administrativeData.getModifiedAt() == null) {
            return b2bScenarioDetailsAdministrativeData;
        }
        // after is strict: at 10:05 against 10:00 the details data is returned, and at equal times
        // the template's data is returned.
        return b2bScenarioDetailsAdministrativeData.getModifiedAt().after(administrativeData.getModifiedAt())
            ? b2bScenarioDetailsAdministrativeData
            : administrativeData;
    }
}
