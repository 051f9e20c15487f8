/*
 * A flat row that copies the position and party fields out of message additional data so they can
 * be queried as columns. Message.AdditionalData.buildMessageData fills every field except
 * organizationId, which it leaves null.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Searchable copy (table message_data) of the position and party fields of a message's or test
 * run result's additional data; built by {@link Message.AdditionalData#buildMessageData()}.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MessageData extends AbstractEntity {
    private String organizationId;
    private String modelStepId;
    private String activity;
    private String branchId;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    private Integer childCount;
    private boolean relatesToFirstMpl;
    private String fromParty;
    private String fromComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String toParty;
    private String toComponent;
}
