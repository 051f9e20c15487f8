/*
 * Search filter taken from the API body and turned into TestCaseSearchCriteria. The organization
 * id comes from the caller rather than from the request.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.util.IrtUtils;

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
@Schema(description = "Test cases search request")
public class TestCasesSearchRequestV1 {

    @Schema(nullable = true)
    String title;

    @Schema(defaultValue = "[]")
    List<String> agentObjectIds;

    @Schema(defaultValue = "[]")
    List<String> testCaseIds;

    @Schema(defaultValue = "[]")
    List<String> agentSystemIds;

    /**
     * A Boolean rather than a boolean, so the value can be left null and is passed on unchanged.
     */
    @Schema(nullable = true)
    Boolean hasConfidentialData;

    /**
     * Each list goes through IrtUtils.nullIfEmpty before use. The three list arguments share one
     * type, so swapping their order would still compile but filter on the wrong field.
     */
    public TestCaseSearchCriteria toTestCaseSearchCriteria(String organizationId) {
        return new TestCaseSearchCriteria(
            organizationId,
            title,
            IrtUtils.nullIfEmpty(agentObjectIds),
            IrtUtils.nullIfEmpty(testCaseIds),
            IrtUtils.nullIfEmpty(agentSystemIds),
            hasConfidentialData
        );
    }
}
