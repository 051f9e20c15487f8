/*
 * Login failure raised by LoginHttpClient. It carries a locked flag that only the
 * message-and-boolean constructor sets; the other two constructors leave it false.
 */
package com.garravan.irt.pro.integration.client;

import com.garravan.irt.common.exception.ApplicationException;

import lombok.Getter;

public class LoginHttpClientException extends ApplicationException {

    @Getter
    private boolean locked;

    public LoginHttpClientException(String message, boolean locked) {
        super(message);
        this.locked = locked;
    }

    public LoginHttpClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginHttpClientException(String message) {
        super(message);
    }
}
