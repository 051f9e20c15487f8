/*
 * Base of the send and check DTOs, holding the fields that identify one sent message and its HTTP
 * status, which may be null.
 */
package com.garravan.irt.testing.pimessagesender.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class MessageSenderAbstractDto {
    protected String integrationObjectName;
    protected String systemId;
    protected String messageId;
    protected String timeSent;
    protected Integer statusCode;
}
