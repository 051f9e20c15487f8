/*
 * Immutable view of one integration object polling request, sent to the UI. The seven values
 * shared with other polling views go to AbstractPollingRequestForUI; the remaining sixteen are
 * held here as final fields with getters only, so an instance is filled once through the builder
 * and never changed.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.testing.polling.model.AdviceEntity;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * UI view of an integration object polling request.
 */
@Getter
public class IntegrationObjectPollingRequestForUI extends AbstractPollingRequestForUI {

    private final String ownerGlobalPoolingRequestId;
    private final IntegrationObject integrationObject;
    private final List<AdviceEntity> adviceEntityList;
    private final List<String> progressLogs;
    private final List<RecordingRequestPollingRequestForUI> recordingRequestPollingRequests;
    private final List<TestRunPollingRequestForUI> testRunPollingRequests;
    private final List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests;
    /**
     * Plain ints, so a builder that never sets a count reports zero rather than an unknown value.
     */
    private final int totalCountOfTestRunResults;
    private final int countOfProcessedRootMessageEntries;
    private final int countOfSkippedRootMessageEntries;
    /**
     * The boolean flags likewise read false when left unset on the builder.
     */
    private final boolean useNewPollingStrategyForProRegressionTestRuns;
    private final String urlOfAgentToConnect;
    private final boolean hasGroupsWhichNeedsToBeTestedWithAggregator;
    private final boolean hasGroupsWhichWereTestedWithoutAggregator;
    /**
     * A separate id field from entityId of the base class; the constructor sets both
     * independently, so they can differ.
     */
    private final String integrationObjectPollingRequestId;
    /**
     * Both URLs are stored as the strings passed in; nothing here builds or checks them.
     */
    private final String urlToGarravanCpiMessageBrowser;

    /**
     * Lombok builds the builder from this constructor, so it offers all twenty-three values; any
     * value not set on the builder arrives here as null, 0 or false.
     */
    @Builder
    public IntegrationObjectPollingRequestForUI(WsPollingStatus status, boolean ignoreMessagesCache, String reason, boolean finished, String errorMessage,
                                                String entityType, String entityId, String ownerGlobalPoolingRequestId, IntegrationObject integrationObject,
                                                List<AdviceEntity> adviceEntityList, List<String> progressLogs,
                                                List<RecordingRequestPollingRequestForUI> recordingRequestPollingRequests,
                                                List<TestRunPollingRequestForUI> testRunPollingRequests,
                                                List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests,
                                                int totalCountOfTestRunResults, int countOfProcessedRootMessageEntries, int countOfSkippedRootMessageEntries,
                                                boolean useNewPollingStrategyForProRegressionTestRuns, String urlOfAgentToConnect,
                                                boolean hasGroupsWhichNeedsToBeTestedWithAggregator, boolean hasGroupsWhichWereTestedWithoutAggregator,
                                                String integrationObjectPollingRequestId, String urlToGarravanCpiMessageBrowser) {
        // The seven base values are passed on unchanged; this class keeps no field of its own for
        // them.
        super(status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId);
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.integrationObject = integrationObject;
        // Lists are assigned as given, not copied, so the final fields fix the references but not
        // the contents, which a caller may still change.
        this.adviceEntityList = adviceEntityList;
        this.progressLogs = progressLogs;
        this.recordingRequestPollingRequests = recordingRequestPollingRequests;
        this.testRunPollingRequests = testRunPollingRequests;
        this.skippedMessageEntryPollingRequests = skippedMessageEntryPollingRequests;
        this.totalCountOfTestRunResults = totalCountOfTestRunResults;
        this.countOfProcessedRootMessageEntries = countOfProcessedRootMessageEntries;
        this.countOfSkippedRootMessageEntries = countOfSkippedRootMessageEntries;
        this.useNewPollingStrategyForProRegressionTestRuns = useNewPollingStrategyForProRegressionTestRuns;
        this.urlOfAgentToConnect = urlOfAgentToConnect;
        this.hasGroupsWhichNeedsToBeTestedWithAggregator = hasGroupsWhichNeedsToBeTestedWithAggregator;
        this.hasGroupsWhichWereTestedWithoutAggregator = hasGroupsWhichWereTestedWithoutAggregator;
        this.integrationObjectPollingRequestId = integrationObjectPollingRequestId;
        this.urlToGarravanCpiMessageBrowser = urlToGarravanCpiMessageBrowser;
    }
}
