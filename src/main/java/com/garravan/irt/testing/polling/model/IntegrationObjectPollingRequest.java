/*
 * Holds the polling state of one integration object inside a global polling request, under a
 * random id made once per instance. Child recording request and test run polling requests, skipped
 * entries, advices and progress lines live in lists wrapped by Collections.synchronizedList, while
 * the counters and flags are plain fields. Progress messages are written twice, to the in-memory
 * timestamped list and to the application log. updateIntegrationPollingRequest forwards each
 * message entry to the one child whose owner entity has the given id.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.event.Level;

/**
 * Polling state of one integration object within a global polling request: the recording
 * requests and test runs to fill, the skipped root entries, advices and the progress log.
 */
@Slf4j
@Getter
@Setter
public class IntegrationObjectPollingRequest extends AbstractPollingRequest implements ProgressLogger, Serializable {

    /**
     * A fresh UUID for each instance; it tags every application log line this request writes, so
     * lines of different requests can be told apart.
     */
    private final String integrationObjectPollingRequestId = UUID.randomUUID().toString();
    private final String ownerGlobalPoolingRequestId;
    private final IntegrationObject integrationObject;
    private final List<RecordingRequestPollingRequest> recordingRequestPollingRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<TestRunPollingRequest> testRunPollingRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<AdviceEntity> adviceEntityList = Collections.synchronizedList(new ArrayList<>());
    private final List<String> progressLogs = Collections.synchronizedList(new ArrayList<>());
    private boolean debugMode;
    private int totalCountOfTestRunResults;
    private int countOfProcessedRootMessageEntries;
    private int countOfSkippedRootMessageEntries;
    private boolean useNewPollingStrategyForProRegressionTestRuns;
    private String urlOfAgentToConnect;
    private boolean hasGroupsWhichNeedsToBeTestedWithAggregator;
    private boolean hasGroupsWhichWereTestedWithoutAggregator;
    private String urlToGarravanCpiMessageBrowser;

    public IntegrationObjectPollingRequest(String ownerGlobalPoolingRequestId, IntegrationObject integrationObject) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.integrationObject = integrationObject;
    }

    /**
     * A fixed type name. getEntityId below reads integrationObject, so that call needs a non-null
     * object, unlike toString.
     */
    public String getEntityType() {
        return "INTEGRATION_OBJECT";
    }

    public String getEntityId() {
        return integrationObject.getId();
    }

    public void incCountOfProcessedRootMessageEntries() {
        countOfProcessedRootMessageEntries++;
    }

    public void incCountOfSkippedRootMessageEntries() {
        countOfSkippedRootMessageEntries++;
    }

    @Override
    public ProgressLogger logProgress(String message) {
        return logProgress(Level.INFO, message);
    }

    /**
     * A null level counts as INFO. Each entry is prefixed with its time.
     */
    @Override
    public ProgressLogger logProgress(Level level, String message) {
        Level effectiveLevel = level == null ? Level.INFO : level;
        // Stored lines look like '<time> [WARN] message': the time is formatted with
        // DATE_FORMAT_FOR_TRACES from a supertype, and the level is printed by its name.
        progressLogs.add(String.format("%s [%s] %s", DATE_FORMAT_FOR_TRACES.format(new Date()), effectiveLevel, message));
        // The same message goes to the logger at the same level, prefixed with this request's id.
        log.atLevel(effectiveLevel).log("Integration object polling request {}: {}", integrationObjectPollingRequestId, message);
        // Returning this lets callers chain progress calls.
        return this;
    }

    /**
     * Detailed traces are kept only in debug mode; otherwise they go to the application log only.
     */
    public void logProgressIfDebugEnabled(String message) {
        if (debugMode) {
            logProgress(Level.DEBUG, message);
        } else {
            // Outside debug mode the line is written at TRACE, the lowest slf4j level.
            log.trace("Integration object polling request {}: {}", integrationObjectPollingRequestId, message);
        }
    }

    /**
     * The request lives in the in-memory polling cache, so changes are visible at once.
     */
    @Override
    public void syncResult() {
        // nothing to write back
    }

    /**
     * Counts the entry for the recording request (recorded messages) or test run (testing results)
     * with the given id.
     */
    public void updateIntegrationPollingRequest(MessageEntryPollingRequest messageEntryPollingRequest,
                                                String ownerEntityId,
                                                ReceivedMessageType receivedMessageType,
                                                MessagePollingStatus messagePollingStatus,
                                                MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        // TESTING_RESULT entries go to test runs; every other received message type, including
        // null, goes to recording requests.
        List<? extends AbstractEntityPollingRequest> entityPollingRequests = receivedMessageType == ReceivedMessageType.TESTING_RESULT
            ? testRunPollingRequests
            : recordingRequestPollingRequests;
        for (AbstractEntityPollingRequest entityPollingRequest : entityPollingRequests) {
            // Only the first child whose owner id equals ownerEntityId is updated, and then the
            // method returns; a null ownerEntityId matches nothing.
            if (entityPollingRequest.getOwnerEntity().getId().equals(ownerEntityId)) {
                entityPollingRequest.updatePollingRequestEntities(messageEntryPollingRequest, messagePollingStatus, messageEntryPollingRequestStatus);
                return;
            }
        }
        // No match is not an error: the entry is dropped and only a debug line is written.
        log.debug("No polling request of type {} for owner entity {}", receivedMessageType, ownerEntityId);
    }

    @Override
    public String toString() {
        // Prints the ids, status and finished flag but none of the lists; a null integrationObject
        // prints as null.
        return "IntegrationObjectPollingRequest{" +
            "integrationObjectPollingRequestId='" + integrationObjectPollingRequestId + '\'' +
            ", ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
            ", integrationObject.id=" + (integrationObject == null ? null : integrationObject.getId()) +
            ", status=" + status +
            ", finished=" + finished +
            '}';
    }
}
