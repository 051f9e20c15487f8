/*
 * Pairs a channel with its raw payload bytes and is built through the static of factory in field
 * order. toString leaves out the payload, so logging a ChannelData does not print its bytes.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A PI communication channel together with its raw XML payload (the input of the XSLT template).
 */
@Getter
@AllArgsConstructor(staticName = "of")
@ToString(exclude = "payload")
public class ChannelData {

    private final CommunicationChannel communicationChannel;
    private final byte[] payload;
}
