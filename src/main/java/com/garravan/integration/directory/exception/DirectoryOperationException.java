/*
 * Checked exception carrying a summary message, the formatted log lines and the raw log
 * collection. Lombok generates the getters for all of them.
 */
package com.garravan.integration.directory.exception;

import com.garravan.integration.directory.dto.LogMessageCollection;

import java.util.List;

import lombok.Getter;

/**
 * Thrown when an Integration Directory operation answers with error or termination log messages.
 * It keeps the formatted messages and the raw log collection of the response.
 */
@Getter
public class DirectoryOperationException extends Exception {

    private final List<String> messageLog;

    /**
     * Transient, so Java serialization skips it and a deserialized exception holds null here.
     */
    private final transient LogMessageCollection logMessageCollection;

    public DirectoryOperationException(String message, List<String> messageLog, LogMessageCollection logMessageCollection) {
        super(message);
        this.messageLog = messageLog;
        this.logMessageCollection = logMessageCollection;
    }

}
