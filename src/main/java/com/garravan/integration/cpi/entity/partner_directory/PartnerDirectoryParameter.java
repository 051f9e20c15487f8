/*
 * Holds one partner directory parameter, either string or binary, with its Pid and Id key, value,
 * content type and audit fields bound from capitalised JSON keys; unknown keys are ignored.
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
 * Entry of /api/v1/StringParameters or /api/v1/BinaryParameters. The binary parameter listing
 * is read without values (metadata only); the type is set by the client.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartnerDirectoryParameter implements Serializable {

    @JsonProperty("Pid")
    private String pid;
    @JsonProperty("Id")
    private String id;
    @JsonProperty("Value")
    private String value;
    @JsonProperty("ContentType")
    private String contentType;
    @JsonProperty("CreatedTime")
    private Date createdTime;
    /**
     * The JSON's LastModifiedBy and LastModifiedTime land in modifiedBy and modificationDate, and
     * the annotations fix those keys, so renaming the fields keeps the binding.
     */
    @JsonProperty("LastModifiedBy")
    private String modifiedBy;
    @JsonProperty("LastModifiedTime")
    private Date modificationDate;
    /**
     * No capitalised JSON key is declared for this field, so a parsed entry leaves it null until
     * the reading code assigns one of the two enum values.
     */
    private Type type;

    public enum Type {
        STRING_PARAMETER,
        BINARY_PARAMETER
    }
}
