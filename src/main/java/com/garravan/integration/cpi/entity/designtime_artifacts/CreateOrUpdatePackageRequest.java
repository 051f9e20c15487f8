/*
 * Request body for creating or updating a package; Jackson writes each field under the capitalised
 * name given in its annotation, so the Java field names and the JSON keys can differ freely.
 */
package com.garravan.integration.cpi.entity.designtime_artifacts;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of a package creation in the web workspace API.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateOrUpdatePackageRequest implements Serializable {

    @JsonProperty("TechnicalName")
    private String technicalName;
    @JsonProperty("DisplayName")
    private String displayName;
    /**
     * Serialized as ShortText, so the Java name shortDescription never appears in the JSON.
     */
    @JsonProperty("ShortText")
    private String shortDescription;
    @JsonProperty("Vendor")
    private String vendor;
    @JsonProperty("Version")
    private String version;
}
