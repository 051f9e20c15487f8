/*
 * Holds who created and last modified a TPM object and when, read from PascalCase JSON such as
 * {CreatedBy, CreatedAt, ModifiedBy, ModifiedAt}, with unknown fields ignored.
 */
package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class AdministrativeData implements Serializable {

    private String createdBy;
    private Date createdAt;
    private String modifiedBy;
    /**
     * AgreementTemplateMetadata compares this date to pick the latest data, and treats null as
     * undated.
     */
    private Date modifiedAt;
}
