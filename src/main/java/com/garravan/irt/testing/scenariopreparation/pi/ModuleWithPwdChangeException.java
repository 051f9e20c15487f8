/*
 * Unchecked exception raised when channels with password-like properties would have to be saved
 * but the request does not allow it.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

/**
 * A PI module could not be added or removed because the channel holds a password that would have
 * to be changed.
 */
public class ModuleWithPwdChangeException extends RuntimeException {

    public ModuleWithPwdChangeException(String message) {
        super(message);
    }
}
