/*
 * Body formats of a message request, kept in SendMessageRequest's options.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

public enum RequestBodyContentType {
    XML,
    JSON,
    TEXT
}
