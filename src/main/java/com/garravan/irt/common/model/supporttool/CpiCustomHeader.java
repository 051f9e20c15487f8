/*
 * Name and value pair held in CpiAlertMetadata.MessageMetadata.customHeaders that points back at
 * its owner through cpiAlertMetadataId; it is Serializable so it travels with that metadata.
 */
package com.garravan.irt.common.model.supporttool;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A custom header logged for a CPI message, stored next to the CPI alert metadata.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiCustomHeader implements Serializable {

    private String id;
    private String cpiAlertMetadataId;
    private String name;
    private String value;
}
