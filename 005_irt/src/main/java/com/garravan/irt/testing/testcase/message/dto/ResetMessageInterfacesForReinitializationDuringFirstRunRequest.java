/*
 * Serializable request listing test suite ids, whose validate method rejects the request when that
 * list is empty.
 */
package com.garravan.irt.testing.testcase.message.dto;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ResetMessageInterfacesForReinitializationDuringFirstRunRequest implements Serializable {

    private List<String> testSuiteIds;

    public void validate() {
        // The validator is built to raise IllegalArgumentException with the "Request is not valid:
        // " prefix; the last call throws if the emptiness check registered an error.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Request is not valid: ");
        validator.requireCollectionIsNotEmpty(testSuiteIds, "Test suite ids must be defined");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
