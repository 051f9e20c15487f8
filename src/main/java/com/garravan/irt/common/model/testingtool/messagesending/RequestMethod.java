/*
 * HTTP methods a message request can use, kept in its options.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

public enum RequestMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
