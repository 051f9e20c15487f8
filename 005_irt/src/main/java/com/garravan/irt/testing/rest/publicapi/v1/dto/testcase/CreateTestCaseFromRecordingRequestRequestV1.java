/*
 * Request body for building a test case from a recorded request. Jackson fills the private fields
 * through the generated setters, and Swagger marks every field except landscapeId as required.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class CreateTestCaseFromRecordingRequestRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String recordingRequestId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    TestCaseType testCaseType;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    List<String> testObjectIds;

    String landscapeId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    int countOfMessagesForTestCase;

    /**
     * Jackson ignores this getter, so it is not written out as a nested property that points back
     * at the same instance.
     */
    @JsonIgnore
    public CreateTestCaseFromRecordingRequestRequestV1 getSelf() {
        return this;
    }
}
