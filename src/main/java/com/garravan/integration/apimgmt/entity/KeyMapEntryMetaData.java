/*
 * Jackson binding target for one key value map entry. Unknown properties are skipped, and the
 * nested life_cycle object is flattened into modifiedBy and modificationDate, the same way as in
 * ApiProxyMetaData.
 */
package com.garravan.integration.apimgmt.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A key value map of the API portal (Management.svc/KeyMapEntries).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyMapEntryMetaData implements Serializable {

    @JsonProperty("name")
    private String name;
    /**
     * ENV for environment wide maps.
     */
    @JsonProperty("scope")
    private String scope;
    @JsonProperty("encrypted")
    private boolean encrypted;
    @JsonIgnore
    private String modifiedBy;
    @JsonIgnore
    private Date modificationDate;

    /**
     * Setter that Jackson uses for life_cycle. A null value leaves the change fields untouched,
     * and encrypted stays false when absent.
     */
    @JsonProperty("life_cycle")
    private void readLifeCycle(LifeCycle lifeCycle) {
        if (lifeCycle != null) {
            this.modifiedBy = lifeCycle.getChangedBy();
            this.modificationDate = lifeCycle.getChangedAt();
        }
    }
}
