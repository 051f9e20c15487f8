/*
 * Describes new sender, receiver and interface design-object metadata for a message, with a switch
 * for applying it to all messages, plus step, activity, branch, split and multicast position
 * fields.
 */
package com.garravan.irt.testing.testcase.message.dto;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateInterfaceMetadataRequest {

    private String messageId;
    /**
     * Defaults to false when the caller leaves it out.
     */
    private boolean changeAllMessages = false;
    private CommunicationComponentID newFrom;
    private DesignObjectID newInterfaceInfo;
    private CommunicationComponentID newTo;
    private String modelStepId;
    private String activity;
    private String branchId;
    /**
     * Boxed, so these indices can be null when unset.
     */
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;

}
