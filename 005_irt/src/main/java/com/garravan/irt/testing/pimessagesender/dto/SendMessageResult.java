/*
 * Outcome of one send: the shared fields plus errorMessage, which is null on HTTP 200 and
 * otherwise holds the response body or exception message.
 */
package com.garravan.irt.testing.pimessagesender.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SendMessageResult extends MessageSenderAbstractDto {

    private String errorMessage;

    public SendMessageResult(String integrationObjectName, String systemId, String messageId, String timeSent, Integer statusCode, String errorMessage) {
        super(integrationObjectName, systemId, messageId, timeSent, statusCode);
        this.errorMessage = errorMessage;
    }
}
