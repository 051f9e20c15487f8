/*
 * Mutable set of filter criteria for reading message processing logs. It holds a page number, a
 * date range, iflow names, statuses and optional identifiers, including sender, receiver and a
 * custom header name and value.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class GetMessageProcessingLogsRequest {

    private String messageMonitorFilterId;

    /**
     * Primitive, so it reads 0 when never set, while unset object fields stay null.
     */
    private int pageNumber;

    private Date fromDate;

    private Date toDate;

    private List<String> iflowNames;

    private List<MessageMonitorFilterStatus> statuses;

    private String customStatus;

    private String correlationId;

    private String sender;

    private String receiver;

    private String messageGuid;

    private String applicationMessageId;

    private String applicationMessageType;

    private String customHeaderValue;

    private String customHeaderName;

}
