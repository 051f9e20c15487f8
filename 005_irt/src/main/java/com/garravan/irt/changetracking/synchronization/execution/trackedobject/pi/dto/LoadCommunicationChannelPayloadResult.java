/*
 * Pairs a downloaded payload with the communication channel decoded from its bytes, decoding once
 * on first read and caching the result.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoadCommunicationChannelPayloadResult extends LoadProObjectPayloadResult {

    private CommunicationChannel communicationChannel;

    // deserialized lazily from the payload on first access
    public CommunicationChannel getCommunicationChannel() {
        // A channel set through the setter wins; while the field stays null, every call decodes
        // the payload again.
        if (communicationChannel == null) {
            communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
        }
        return communicationChannel;
    }
}
