/*
 * Request naming a ticket and the alert ids to attach, with an automatic test-case flag and an
 * inbound message.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AttachAlertsToTicketRequest {

    private String ticketId;
    private List<String> alertIds;
    private boolean createTestCaseAutomatically;
    private String inboundMessage;
}
