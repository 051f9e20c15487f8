/*
 * Mutable holder for one package entry: three identifiers and a version. The listing's keys differ
 * from these field names and no Jackson annotations are present, so the code that reads the
 * listing must set each field explicitly.
 */
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A design-time package as the web workspace API lists it: externalId is its reg_id,
 * technicalName its TechnicalName, displayedName its DisplayName.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class IntegrationPackage implements Serializable {

    private String externalId;
    private String technicalName;
    private String displayedName;
    private String version;
}
