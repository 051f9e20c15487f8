/*
 * Maps a deployed artifact entry, reading UpperCamelCase JSON keys such as DeployedOn and ignoring
 * unknown ones. Two nested static classes carry the error text and the log settings with the same
 * key mapping, so Jackson binds those nested objects directly. Either nested object is null when
 * the response omits it.
 */
package com.garravan.integration.cpi.entity.runtime_artifacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A deployed (runtime) artifact, as in /api/v1/IntegrationRuntimeArtifacts.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class IntegrationContent implements Serializable {

    private String id;
    private String version;
    private String name;
    private String type;
    private String deployedBy;
    private Date deployedOn;
    /**
     * STARTED, STARTING, ERROR...
     */
    private String status;
    private ErrorInformation errorInformation;
    private LogConfiguration logConfiguration;

    @Getter
@Setter
@NoArgsConstructor
@ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class ErrorInformation implements Serializable {
        private String errorMessage;
    }

    @Getter
@Setter
@NoArgsConstructor
@ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class LogConfiguration implements Serializable {
        private String logLevel;
        /**
         * Primitive booleans read as false when the response lacks the key, so an absent key looks
         * the same as an explicit false.
         */
        private boolean traceEnabled;
        private boolean traceActive;
    }
}
