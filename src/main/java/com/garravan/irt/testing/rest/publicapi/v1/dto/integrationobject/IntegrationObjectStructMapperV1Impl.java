/*
 * Implements the v1 header mapping by hand: null in gives null out, otherwise a new
 * MessageHeaderID gets the six sender, interface and receiver values.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;

/**
 * Implementation that Mappers.getMapper finds through the Impl suffix.
 */
public class IntegrationObjectStructMapperV1Impl implements IntegrationObjectStructMapperV1 {

    @Override
    public MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1) {
        // Null input gives null output, so an omitted header does not filter the search.
        if (messageHeaderIDV1 == null) {
            return null;
        }
        // A new object every call, so later changes to the result do not touch the v1 input
        // object.
        MessageHeaderID messageHeaderID = new MessageHeaderID();
        // Fields are copied one by one; a field added to both types stays unmapped until a line is
        // added here.
        messageHeaderID.setSenderPartyID(messageHeaderIDV1.getSenderPartyID());
        messageHeaderID.setSenderComponentID(messageHeaderIDV1.getSenderComponentID());
        messageHeaderID.setInterfaceName(messageHeaderIDV1.getInterfaceName());
        messageHeaderID.setInterfaceNamespace(messageHeaderIDV1.getInterfaceNamespace());
        messageHeaderID.setReceiverPartyID(messageHeaderIDV1.getReceiverPartyID());
        messageHeaderID.setReceiverComponentID(messageHeaderIDV1.getReceiverComponentID());
        return messageHeaderID;
    }
}
