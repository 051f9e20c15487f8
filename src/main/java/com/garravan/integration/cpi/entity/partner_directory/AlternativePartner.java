/*
 * Maps one alternative partner entry: the Agency, Scheme and Id triple, the Pid it belongs to, and
 * creation and modification audit fields. Every field names its capitalised JSON key explicitly,
 * and unknown keys are ignored.
 */
package com.garravan.integration.cpi.entity.partner_directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Entry of /api/v1/AlternativePartners.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlternativePartner implements Serializable {

    @JsonProperty("Agency")
    private String agency;
    @JsonProperty("Scheme")
    private String scheme;
    @JsonProperty("Id")
    private String id;
    @JsonProperty("Pid")
    private String pid;
    @JsonProperty("CreatedBy")
    private String createdBy;
    /**
     * No date format is fixed here, so the parsing follows the configuration of the ObjectMapper
     * that reads this class.
     */
    @JsonProperty("CreatedTime")
    private Date createdTime;
    @JsonProperty("LastModifiedBy")
    private String lastModifiedBy;
    @JsonProperty("LastModifiedTime")
    private Date lastModifiedTime;
}
