/*
 * Carries a UI view of polling progress for one test run by adding a test-run summary to the
 * fields held by AbstractEntityPollingRequestForUI. The only constructor forwards fourteen values
 * to the parent in order and keeps the last one itself. Lombok generates a getter for testRun and
 * a builder built from the constructor's parameters.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.testing.polling.model.PollingStatistics;
import com.garravan.irt.testing.polling.model.WsPollingStatus;

import java.util.Date;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
class TestRunPollingRequestForUI extends AbstractEntityPollingRequestForUI {

    /**
     * Set once in the constructor and read only through the generated getter, since no setter is
     * declared.
     */
    private GeneralShortInfo testRun;

    /**
     * The builder's methods match these parameter names, and any value not set before build() is
     * passed as null, false or 0.
     */
    @Builder
    public TestRunPollingRequestForUI(WsPollingStatus status,
                                      boolean ignoreMessagesCache,
                                      String reason,
                                      boolean finished,
                                      String errorMessage,
                                      String entityType,
                                      String entityId,
                                      String ownerGlobalPoolingRequestId,
                                      Date entityCreationDate,
                                      int countOfRequiredForPollingMessagesOrGroups,
                                      int countOfPolledMessagesOrGroups,
                                      int messageEntryPollingRequestsSize,
                                      PollingStatistics pollingStatistics,
                                      Set<String> notFoundRunStepIds,
                                      GeneralShortInfo testRun) {
        super(
            status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId, ownerGlobalPoolingRequestId, entityCreationDate,
            countOfRequiredForPollingMessagesOrGroups, countOfPolledMessagesOrGroups, messageEntryPollingRequestsSize, pollingStatistics,
            notFoundRunStepIds
        );
        this.testRun = testRun;
    }


}
