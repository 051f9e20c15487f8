/*
 * Request body for polling messages and results, which names its targets through three id sets and
 * carries two flags. The hand-written getters take the place of Lombok's for those sets and never
 * return null. A missing set is replaced by an empty LinkedHashSet that is stored on the field and
 * keeps insertion order. Callers can then iterate over the set or add to it without a null check.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.polling;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@Schema(description = "Only one of these 3 collections must be provided")
public class PollMessagesAndResultsRequestV1 {

    private Set<String> recordingRequestIds;
    private Set<String> testRunIds;
    private Set<String> testingTemplateRunIds;

    /**
     * Both flags are primitives, so a request that leaves them out reads as false.
     */
    private boolean ignoreMessagesCache;

    private boolean debugMode;

    public Set<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new LinkedHashSet<>();
        }
        return recordingRequestIds;
    }

    public Set<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new LinkedHashSet<>();
        }
        return testRunIds;
    }

    public Set<String> getTestingTemplateRunIds() {
        if (testingTemplateRunIds == null) {
            testingTemplateRunIds = new LinkedHashSet<>();
        }
        return testingTemplateRunIds;
    }

}
