/*
 * Exception for a failed manual test case creation that carries two suppression flags, set once in
 * the constructor and read through Lombok getters such as isCanBeSuppressed().
 */
package com.garravan.irt.testing.testcase.creation.exception;

import com.garravan.irt.common.exception.ApplicationException;

import lombok.Getter;

@Getter
public class B2BScenarioManualTestCaseCreationException extends ApplicationException {

    private final boolean canBeSuppressedToUploadOnlyMatching;

    private final boolean canBeSuppressed;

    /**
     * The argument order puts canBeSuppressed before canBeSuppressedToUploadOnlyMatching, the
     * reverse of the field order above.
     */
    public B2BScenarioManualTestCaseCreationException(
        String message,
        boolean canBeSuppressed,
        boolean canBeSuppressedToUploadOnlyMatching
    ) {
        super(message);

        this.canBeSuppressed = canBeSuppressed;
        this.canBeSuppressedToUploadOnlyMatching = canBeSuppressedToUploadOnlyMatching;
    }

}
