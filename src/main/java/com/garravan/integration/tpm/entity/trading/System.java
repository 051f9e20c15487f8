/*
 * Jackson bean for a system of an AggregatedTpmObject, nesting its type systems with their
 * versions and its channels. Its simple name matches java.lang.System, and inside this package
 * this class takes precedence, so code here that needs the JDK class must write java.lang.System
 * in full.
 */
package com.garravan.integration.tpm.entity.trading;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A system of a TPM profile.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class System implements Serializable {

    private String id;
    private String name;
    private String displayName;
    private String alias;
    private String purpose;
    private List<TypeSystemWithVersions> typeSystems = new ArrayList<>();
    private List<Channel> channels = new ArrayList<>();
}
