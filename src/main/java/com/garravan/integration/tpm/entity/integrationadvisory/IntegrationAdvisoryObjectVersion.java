/*
 * Read-side Jackson bean for one MIG or MAG version, identified by objectId plus versionId and
 * carrying the import correlation id, status, object type and last modifier. Unknown JSON keys are
 * ignored, so extra fields in an answer do not stop reading. MagVersion extends it.
 */
package com.garravan.integration.tpm.entity.integrationadvisory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One version of a MIG or MAG.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class IntegrationAdvisoryObjectVersion implements Serializable {

    private String objectId;
    private String versionId;
    private String importCorrelationObjectId;
    private String name;
    private String version;
    private String status;
    private TpmObjectType objectType;
    private String modifiedBy;
    private Date modifiedDate;
}
