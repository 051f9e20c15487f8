/*
 * Holds the shared polling state for one owning entity, such as a test run or a recording request.
 * This state includes creation data, counters for required and polled messages or groups,
 * statistics, and a concurrent map of message entry requests keyed by message entry id. Subclasses
 * supply the owner entity. Callers use asRecording or asTestRun to reach the concrete type.
 * Statistics are fed by updatePollingRequestEntities, and the map's size is cached so that it
 * survives JSON serialization, which excludes the map itself.
 */
package com.garravan.irt.testing.polling.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;

@Slf4j
@Getter
@Setter
public abstract class AbstractEntityPollingRequest extends AbstractPollingRequest implements Serializable {

    protected final String ownerGlobalPoolingRequestId;

    protected final EntityType entityType;

    protected final Date entityCreationDate;

    /**
     * ConcurrentHashMap rejects null keys and null values. An entry with a null message entry id
     * therefore cannot be stored.
     */
    @JsonIgnore
    protected final Map<String, MessageEntryPollingRequest> messageEntryPollingRequestMap = new ConcurrentHashMap<>();

    /**
     * Compared with countOfPolledMessagesOrGroups. A test run request is marked COMPLETED once the
     * polled count reaches this value.
     */
    protected int countOfRequiredForPollingMessagesOrGroups = 0;

    protected int countOfPolledMessagesOrGroups = 0;

    protected int messageEntryPollingRequestsSize = 0;

    protected PollingStatistics pollingStatistics = new PollingStatistics();

    protected Set<String> notFoundRunStepIds;

    protected AbstractEntityPollingRequest(String ownerGlobalPoolingRequestId, EntityType entityType, Date entityCreationDate) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.entityType = entityType;
        this.entityCreationDate = entityCreationDate;
    }

    @JsonIgnore
    public abstract AbstractEntity getOwnerEntity();

    public EntityType getEntityType() {
        return this.entityType;
    }

    /**
     * The increment is not atomic. The debug line calls getOwnerEntity twice, so the owner must be
     * non-null here.
     */
    public void incCountOfPolledMessagesOrGroups() {
        this.countOfPolledMessagesOrGroups++;
        log.debug("countOfPolledMessagesOrGroups for entity {} with id {} became {}", getOwnerEntity().getClass().getName(), getOwnerEntity().getId(), this.countOfPolledMessagesOrGroups);
    }

    /**
     * Both statuses are counted first. When an entry is given, it is also stored or replaced under
     * its id, and each of its result statuses is counted. For example, an entry with two results
     * leads to three calls to updateCounterByMessagePollingStatus.
     */
    public void updatePollingRequestEntities(MessageEntryPollingRequest messageEntryPollingRequest,
                                             MessagePollingStatus messagePollingStatus, MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        PollingStatistics pollingStatistics = getPollingStatistics();
        pollingStatistics.updateCounterByMessagePollingStatus(messagePollingStatus);
        pollingStatistics.updateCounterByMessageEntryPollingRequestStatus(messageEntryPollingRequestStatus);
        if (messageEntryPollingRequest != null) {
            getMessageEntryPollingRequestMap().put(messageEntryPollingRequest.getMessageEntryId(), messageEntryPollingRequest);
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                pollingStatistics.updateCounterByMessagePollingStatus(messagePollingResult.getStatus());
            }
        }
    }

    /**
     * The cached size is refreshed only while the map has entries. If the map is empty, for
     * example after deserialization, the last stored value is returned. A map that held 5 entries
     * and was then cleared still reports 5.
     */
    public int getMessageEntryPollingRequestsSize() {
        if (MapUtils.isNotEmpty(messageEntryPollingRequestMap)) {
            this.messageEntryPollingRequestsSize = this.messageEntryPollingRequestMap.size();
        }
        return messageEntryPollingRequestsSize;
    }

    /**
     * Gives the recording subtype without a cast at the call site. Any other subtype throws
     * IllegalStateException.
     */
    @JsonIgnore
    public RecordingRequestPollingRequest asRecording() {
        if (this instanceof RecordingRequestPollingRequest) {
            return (RecordingRequestPollingRequest) this;
        } else {
            throw new IllegalStateException("Can't cast abstract entity polling request as recording request polling request");
        }
    }

    @JsonIgnore
    public TestRunPollingRequest asTestRun() {
        if (this instanceof TestRunPollingRequest) {
            return (TestRunPollingRequest) this;
        } else {
            throw new IllegalStateException("Can't cast abstract entity polling request as test run polling request");
        }
    }

    /**
     * Also prints the inherited status, reason, finished and error fields, and the full contents
     * of the entry map.
     */
    @Override
    public String toString() {
        return "AbstractEntityPollingRequest{" +
                "ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
                ", entityType=" + entityType +
                ", entityCreationDate=" + entityCreationDate +
                ", messageEntryPollingRequestMap=" + messageEntryPollingRequestMap +
                ", countOfRequiredForPollingMessagesOrGroups=" + countOfRequiredForPollingMessagesOrGroups +
                ", countOfPolledMessagesOrGroups=" + countOfPolledMessagesOrGroups +
                ", pollingStatistics=" + pollingStatistics +
                ", notFoundRunStepIds=" + notFoundRunStepIds +
                ", status=" + status +
                ", reason='" + reason + '\'' +
                ", finished=" + finished +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
