/*
 * Carries recording request, test run and testing template run ids to check, plus cache, debug and
 * skipped-registration options. It is built either by the no-arg constructor and setters or by the
 * static create factories. Each list getter lazily replaces null with a stored empty ArrayList.
 */
package com.garravan.irt.testing.polling.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor(staticName = "create")
@ToString
public class CheckMessagesRequest {

    private List<String> recordingRequestIds;
    private List<String> testRunIds;
    private List<String> testingTemplateRunIds;
    private boolean ignoreMessagesCache;
    private boolean debugMode;
    /**
     * REGISTER applies only through the no-arg constructor and the five-argument create. The
     * six-argument Lombok create stores whatever it is given, so a null there stays null.
     */
    private SkippedGlobalPollingRequestsRegistrationStrategy skippedGlobalPollingRequestsRegistrationStrategy = SkippedGlobalPollingRequestsRegistrationStrategy.REGISTER;

    /**
     * Delegates to the Lombok-generated six-argument create of the same name, adding the REGISTER
     * strategy.
     */
    public static CheckMessagesRequest create(
        final List<String> recordingRequestIds,
        final List<String> testRunIds,
        final List<String> testingTemplateRunIds,
        final boolean ignoreMessagesCache,
        final boolean debugMode
    ) {
        return create(recordingRequestIds, testRunIds, testingTemplateRunIds, ignoreMessagesCache, debugMode, SkippedGlobalPollingRequestsRegistrationStrategy.REGISTER);
    }

    /**
     * Reading writes the field. After a call on a null field, toString shows [] instead of null.
     */
    public List<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new ArrayList<>();
        }
        return recordingRequestIds;
    }

    public List<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new ArrayList<>();
        }
        return testRunIds;
    }

    public List<String> getTestingTemplateRunIds() {
        if (testingTemplateRunIds == null) {
            testingTemplateRunIds = new ArrayList<>();
        }
        return testingTemplateRunIds;
    }

    public enum SkippedGlobalPollingRequestsRegistrationStrategy {
        REGISTER,
        DO_NOT_REGISTER,
        THROW_AN_ERROR
    }
}
