/*
 * Request body for trying out mapping objects on a payload without a stored message.
 */
package com.garravan.irt.testing.testcase.anonymization.dto;

import com.garravan.irt.common.model.util.MessageMappingObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A payload to anonymize with the given mapping objects, to try the mappings out.
 */
@Getter
@Setter
@ToString
public class TestMessageMappingFunctionRequest {

    /**
     * Kept out of toString, so logging the request writes no payload.
     */
    @ToString.Exclude
    private String payload;
    private List<MessageMappingObject> messageMappingObjects;
}
