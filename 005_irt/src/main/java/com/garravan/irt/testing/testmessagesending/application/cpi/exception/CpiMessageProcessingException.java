/*
 * Application exception for a failed message-processing run that can carry the id of the related
 * message processing log, alongside the message and optionally a possible solution, extra data or
 * a cause.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

import lombok.Getter;

@Getter
public class CpiMessageProcessingException extends ApplicationException {

    /**
     * Set by every constructor that takes it; the no-argument and cause-only constructors leave it
     * null, so callers reading it must handle null.
     */
    private String messageProcessingLogId;

    public CpiMessageProcessingException() {
    }

    public CpiMessageProcessingException(String message, String messageProcessingLogId) {
        super(message);
        this.messageProcessingLogId = messageProcessingLogId;
    }

    public CpiMessageProcessingException(String message, String messageProcessingLogId, String possibleSolution) {
        super(message, possibleSolution);
        this.messageProcessingLogId = messageProcessingLogId;
    }

    public CpiMessageProcessingException(String message, String messageProcessingLogId, Object additionalData) {
        super(message, additionalData);
        this.messageProcessingLogId = messageProcessingLogId;
    }

    public CpiMessageProcessingException(Throwable cause) {
        super(cause);
    }

    public CpiMessageProcessingException(String message, String messageProcessingLogId, Throwable cause) {
        super(message, cause);
        this.messageProcessingLogId = messageProcessingLogId;
    }
}
