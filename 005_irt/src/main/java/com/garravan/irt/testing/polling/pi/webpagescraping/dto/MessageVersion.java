/*
 * Mutable record for one message version, holding its status, times, sender and receiver details,
 * interface, and duration.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageVersion {
    private String version;

    private String caption;

    private String status;

    private Date startTime;

    private Date endTime;

    /**
     * Kept as a raw string, as editable is, with no boolean parsing.
     */
    private String manuallyChanged;

    private String adminUser;

    private String senderParty;

    private String senderComponent;

    private String interfaceName;

    private String interfaceNamespace;

    private String receiverParty;

    private String receiverComponent;

    private String editable;

    private Integer duration;
}
