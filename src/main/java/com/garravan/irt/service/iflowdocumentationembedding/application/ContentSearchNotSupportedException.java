/*
 * Unchecked exception for a content search over iFlow documentation that cannot run, carrying a
 * Reason so callers can tell the causes apart without parsing the message.
 */
package com.garravan.irt.service.iflowdocumentationembedding.application;

import lombok.Getter;

/**
 * Thrown when the semantic (content) search over iFlow documentation cannot be performed.
 */
@Getter
public class ContentSearchNotSupportedException extends RuntimeException {

    private final Reason reason;

    public ContentSearchNotSupportedException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public enum Reason {
        OPEN_AI_KEY_MISSING
    }
}
