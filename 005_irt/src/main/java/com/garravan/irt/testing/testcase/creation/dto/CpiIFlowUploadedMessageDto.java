/*
 * Extends the uploaded message with CPI step, branch, split and multicast details; its toString
 * lists only these own fields, not the inherited ones.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class CpiIFlowUploadedMessageDto extends AbstractUploadedMessageDto {

    /* CPI side parameters */
    private String modelStepId;

    private Integer childCount;

    private String branchId;

    private String activity;

    private Integer splitIndex;

    private Integer multicastIndex;

    private String garravanSplitIndex;

    private String garravanMulticastIndex;

}
