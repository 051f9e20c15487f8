/*
 * Mutable request for cloning a test case with anonymization: message mapping objects plus a flag
 * to skip failed anonymizations.
 */
package com.garravan.irt.testing.testcase.dto;

import com.garravan.irt.common.model.util.MessageMappingObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CloneAnonymizedTestCaseRequest {

    /**
     * Package-private field, so other packages reach it through the Lombok getter and setter.
     */
    List<MessageMappingObject> messageMappingObjects;

    boolean skipFailedAnonymizations;
}
