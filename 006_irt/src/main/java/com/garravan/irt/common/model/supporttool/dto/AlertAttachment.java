/*
 * Mutable attachment record that pairs a payload id and its text form with message headers, plus
 * flags for truncation and data-store origin.
 */
package com.garravan.irt.common.model.supporttool.dto;

import com.garravan.irt.common.model.RunStepProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AlertAttachment {

    private String payloadId;

    private boolean truncated;

    private String stringifiedPayload;

    private List<RunStepProperty> messageHeaders;

    private boolean dataStoreEntry;

}
