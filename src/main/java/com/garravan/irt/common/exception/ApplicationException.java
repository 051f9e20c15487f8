/*
 * A runtime exception that can carry a hint for the user, a payload for the client and a retry
 * flag. Each constructor fills at most one of these and leaves the others null or false. Lombok
 * generates the getters.
 */
package com.garravan.irt.common.exception;

import lombok.Getter;

/**
 * Base unchecked exception of the application. Besides the message it may carry a hint for the
 * user (possibleSolution) and any object the REST layer returns to the client as additionalData.
 */
@Getter
public class ApplicationException extends RuntimeException {

    private String possibleSolution;

    /**
     * Transient, so serializing the exception skips the payload, which need not be Serializable;
     * after deserialization it is null.
     */
    private transient Object additionalData;

    /**
     * Whether the failed operation may succeed when tried again (e.g. a temporary remote error).
     */
    private boolean retryable;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, String possibleSolution) {
        super(message);
        this.possibleSolution = possibleSolution;
    }

    public ApplicationException(String message, Object additionalData) {
        super(message);
        this.additionalData = additionalData;
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The only constructor that can set retryable; every other constructor leaves it false.
     */
    public ApplicationException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

}
