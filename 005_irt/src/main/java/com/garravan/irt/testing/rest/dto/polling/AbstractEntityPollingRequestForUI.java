/*
 * Carries the polling state of one entity for display: the seven shared base fields plus the
 * owning global request id, a creation date, counts of required and polled messages or groups,
 * statistics and the run step ids that were not found. Values are set once through the constructor
 * and read only through Lombok getters, since the class has no setters.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.testing.polling.model.PollingStatistics;
import com.garravan.irt.testing.polling.model.WsPollingStatus;

import java.util.Date;
import java.util.Set;

import lombok.Getter;

@Getter
class AbstractEntityPollingRequestForUI extends AbstractPollingRequestForUI {

    private String ownerGlobalPoolingRequestId;
    private Date entityCreationDate;
    private int countOfRequiredForPollingMessagesOrGroups;
    private int countOfPolledMessagesOrGroups;
    private int messageEntryPollingRequestsSize;
    private PollingStatistics pollingStatistics;
    private Set<String> notFoundRunStepIds;

    public AbstractEntityPollingRequestForUI(WsPollingStatus status, boolean ignoreMessagesCache, String reason, boolean finished, String errorMessage, String entityType, String entityId, String ownerGlobalPoolingRequestId, Date entityCreationDate, int countOfRequiredForPollingMessagesOrGroups, int countOfPolledMessagesOrGroups, int messageEntryPollingRequestsSize, PollingStatistics pollingStatistics, Set<String> notFoundRunStepIds) {
        super(status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId);
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.entityCreationDate = entityCreationDate;
        this.countOfRequiredForPollingMessagesOrGroups = countOfRequiredForPollingMessagesOrGroups;
        this.countOfPolledMessagesOrGroups = countOfPolledMessagesOrGroups;
        this.messageEntryPollingRequestsSize = messageEntryPollingRequestsSize;
        this.pollingStatistics = pollingStatistics;
        // The date and the set are kept as the same references the caller passed, so later changes
        // the caller makes to them show through the getters.
        this.notFoundRunStepIds = notFoundRunStepIds;
    }
}
