/*
 * Jackson binding target for one entry of an API proxy listing. The annotated fields take their
 * JSON names, and unknown properties are skipped. The nested life_cycle object is not kept as
 * such: readLifeCycle flattens it into modifiedBy and modificationDate. Those two fields are
 * ignored under their own names, so they neither bind from nor write to JSON directly.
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
 * Metadata of an API proxy, or of one of its inner objects (policy, endpoint, file resource), as
 * the API portal Management.svc lists it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiProxyMetaData implements Serializable {

    @JsonProperty("name")
    private String name;
    @JsonProperty("title")
    private String title;
    @JsonProperty("version")
    private String version;
    /**
     * Deployment state, e.g. DEPLOYED.
     */
    @JsonProperty("state")
    private String state;
    /**
     * REST, ODATA or SOAP (service_code).
     */
    @JsonProperty("service_code")
    private String apiType;
    @JsonProperty("isVersioned")
    private boolean versioned;
    @JsonProperty("isChanged")
    private boolean changed;
    @JsonIgnore
    private String modifiedBy;
    @JsonIgnore
    private Date modificationDate;

    /**
     * Jackson calls this private method as the setter of life_cycle. A missing or null object
     * leaves both change fields null. Absent isVersioned or isChanged leave false.
     */
    @JsonProperty("life_cycle")
    private void readLifeCycle(LifeCycle lifeCycle) {
        if (lifeCycle != null) {
            this.modifiedBy = lifeCycle.getChangedBy();
            this.modificationDate = lifeCycle.getChangedAt();
        }
    }
}
