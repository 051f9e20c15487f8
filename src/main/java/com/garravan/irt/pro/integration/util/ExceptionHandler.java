/*
 * Flattens a DirectoryOperationException and its collected log lines into one multi-line string.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.exception.DirectoryOperationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Turns Integration Directory failures into readable messages.
 */
public class ExceptionHandler {

    /**
     * Builds "prefix exception message" followed by each collected directory log message on its
     * own line.
     */
    public static String handleDirectoryOperationException(DirectoryOperationException ex, String prefix) {
        StringBuilder message = new StringBuilder();
        // A blank prefix is left out together with its space. Example: prefix Save failed, message
        // Conflict and log [a, b] give "Save failed Conflict\na\nb"; a null message is appended as
        // the text null.
        if (StringUtils.isNotBlank(prefix)) {
            message.append(prefix).append(" ");
        }
        message.append(ex.getMessage());
        if (CollectionUtils.isNotEmpty(ex.getMessageLog())) {
            for (String logMessage : ex.getMessageLog()) {
                message.append("\n").append(logMessage);
            }
        }
        return message.toString();
    }
}
