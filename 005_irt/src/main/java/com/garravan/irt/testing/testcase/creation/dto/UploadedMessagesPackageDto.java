/*
 * Groups uploaded messages under one correlation ID, with descriptive text and an aggregator flag.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UploadedMessagesPackageDto {

    private String correlationId;
    private String messageInfo;
    private String partnerInfo;
    private boolean testWithAggregator;

    /**
     * Starts as an empty list, so callers can add messages without a null check.
     */
    private List<AbstractUploadedMessageDto> messages = new ArrayList<>();

}
