/*
 * Request body for running testing templates, turned into the internal RunTestSuitesRequest by
 * toRunTestingTemplatesRequest. Before the request is built,
 * convertTestSystemIdsToRunOnCriteriaList folds the deprecated per-template test system id lists
 * into testingTemplateIdToRunOnCriteriaList, so only the criteria map reaches the internal
 * request. The conversion changes this object's own map, and the other fields are passed along
 * unchanged.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class RunTestingTemplatesRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> testingTemplateIds;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestCaseType testRunType;

    @Deprecated
    @Schema(description = "It is possible to select test system ids on which test suites will be run, otherwise the links between test cases and test objects will be used", example = "{\n" +
            "    \"testingTemplateId1\": [\n" +
            "      \"string\"\n" +
            "    ],\n" +
            "    \"testingTemplateId2\": [\n" +
            "      \"string\"\n" +
            "    ],\n" +
            "    \"testingTemplateId3\": [\n" +
            "      \"string\"\n" +
            "    ]\n" +
            "  }")
    private Map<String, List<String>> testingTemplateIdToTestSystemIds;

    @Schema(description = "It is possible to select test system ids on which test suites will be run, otherwise the links between test cases and test objects will be used", example = "{\n" +
            "  \"testingTemplateId1\": [\n" +
            "    {\n" +
            "      \"_comment\": \"for non binary landscapes\",\n" +
            "      \"testSystemId\": \"string\",\n" +
            "      \"landscapeId\": \"string\",\n" +
            "      \"targetLandscapeItemId\": \"string\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"testingTemplateId2\": [\n" +
            "    {\n" +
            "      \"_comment\": \"for binary landscapes\",\n" +
            "      \"testSystemId\": \"string\",\n" +
            "      \"landscapeId\": \"string\"\n" +
            "    }\n" +
            "  ]\n" +
            "}")
    private Map<String, List<RunOnCriteria>> testingTemplateIdToRunOnCriteriaList;

    /**
     * Defaults to true when the body omits it, and is hidden from the published schema like the
     * two password-related fields below.
     */
    @Schema(hidden = true)
    private boolean activateChangeList = true;

    @Schema(hidden = true)
    private boolean updateChannelsWithPassword;

    @Schema(hidden = true)
    private List<String> integrationObjectIdsWithPassword;

    @Schema(description = "It is possible to select test cases to run per testSuite")
    private Map<String, List<String>> testingTemplateIdToTestCaseIds;

    /**
     * Must stay the only path to RunTestSuitesRequest, because the deprecated map reaches the
     * internal request only through the conversion called first.
     */
    public RunTestSuitesRequest toRunTestingTemplatesRequest() {
        // Runs before the constructor so the criteria map passed on is never null and already
        // holds the converted deprecated entries; calling this method twice gives the same map,
        // because each run puts the same entries again.
        convertTestSystemIdsToRunOnCriteriaList();
        return new RunTestSuitesRequest(
            this.testingTemplateIds,
            this.testRunType,
            this.testingTemplateIdToRunOnCriteriaList,
            this.activateChangeList,
            this.updateChannelsWithPassword,
            this.integrationObjectIdsWithPassword,
            this.testingTemplateIdToTestCaseIds
        );
    }

    void convertTestSystemIdsToRunOnCriteriaList() {
        // A missing criteria map becomes an empty one, so the result is never null even when the
        // body set neither map.
        if (this.testingTemplateIdToRunOnCriteriaList == null) {
            this.testingTemplateIdToRunOnCriteriaList = new HashMap<>();
        }

        if (MapUtils.isEmpty(testingTemplateIdToTestSystemIds)) {
            return;
        }

        for (Map.Entry<String, List<String>> testingTemplateIdToTestSystemIdsEntry : testingTemplateIdToTestSystemIds.entrySet()) {
            List<String> testSystemIds = testingTemplateIdToTestSystemIdsEntry.getValue();

            // Templates with a null or empty id list are skipped, so an entry for the same
            // template in the criteria map is left as it was.
            if (CollectionUtils.isEmpty(testSystemIds)) {
                continue;
            }

            List<RunOnCriteria> runOnCriteriaList = new ArrayList<>();

            for (String testSystemId : testSystemIds) {
                // Only the presence of a pipe matters here; StringUtils.lastIndexOf gives -1 for a
                // null id, so a null id passes through with no description.
                int position = StringUtils.lastIndexOf(testSystemId, "|");
                String landscapeItemSystemDescription = null;

                if (position >= 0) {
                    // The -1 limit keeps trailing empty parts, so "sys1|" gives id "sys1" and
                    // description "" rather than failing on values[1]; "sys1|ERP" gives "sys1" and
                    // "ERP", and in "a|b|c" the part "c" is dropped.
                    String[] values = testSystemId.split("\\|", -1);
                    testSystemId = values[0];
                    landscapeItemSystemDescription = values[1];
                }

                runOnCriteriaList.add(RunOnCriteria.builder()
                    .testSystemId(testSystemId)
                    .landscapeItemSystemDescription(landscapeItemSystemDescription)
                    .build());
            }

            // Overwrites any list already given for this template in the criteria map, so for a
            // template present in both maps the deprecated ids win.
            this.testingTemplateIdToRunOnCriteriaList.put(
                testingTemplateIdToTestSystemIdsEntry.getKey(),
                runOnCriteriaList);
        }
    }
}
