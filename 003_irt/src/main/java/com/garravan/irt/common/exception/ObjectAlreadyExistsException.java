/*
 * Application exception that carries only a message supplied by the caller, with no cause.
 */
package com.garravan.irt.common.exception;

public class ObjectAlreadyExistsException extends ApplicationException {

    public ObjectAlreadyExistsException(String message) {
        super(message);
    }

}
