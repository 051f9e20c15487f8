/*
 * Holds the files getIFlowModelFiles extracts; metainfo content defaults to empty text.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IFlowModelFiles {

    private byte[] bpmnModel;
    private String metainfoContent = "";
    private String parametersProp;
}
