/*
 * Short reference to an integration object: its id plus technical and displayed name. The
 * constructor always takes the id but takes the names only when CPI data is loaded, so for a PI/PO
 * object or one without object data they stay null.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Reference to a CPI integration object (for example an iFlow of a chain).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CpiObjectShortInfo implements Serializable {
    private String id;
    private String technicalName;
    private String displayedName;

    public CpiObjectShortInfo(IntegrationObject integrationObject) {
        this.id = integrationObject.getId();
        CpiIntegrationObjectData data = integrationObject.getCpiIntegrationObjectData();
        if (data != null) {
            this.technicalName = data.getTechnicalName();
            this.displayedName = data.getDisplayedName();
        }
    }
}
