/*
 * Walks the polling results of a group of message entry requests, appending every non-null
 * inserted entity id to the caller's list and reporting whether no result in the group had the
 * already-exists status.
 */
package com.garravan.irt.testing.polling.utils;

import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WsPollingUtils {

    /**
     * The first list is changed in place: ids are appended in request order, then result order,
     * with no duplicate check, and collection continues after an already-exists result is found,
     * so ids are gathered even when the method returns false. An empty request list returns true.
     */
    public static boolean checkIfMessagesInTheGroupDontHaveAlreadyExistingItems(List<String> integrationObjectAndMessageIdPairs,
                                                                                List<MessageEntryPollingRequest> messageEntryPollingRequests) {
        boolean allMessagesInTheGroupWereDownloadedSuccessfully = true;
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequests) {
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MessagePollingStatus.MESSAGE_ALREADY_EXISTS == messagePollingResult.getStatus()) {
                    allMessagesInTheGroupWereDownloadedSuccessfully = false;
                }
                if (messagePollingResult.getIrtInsertedEntityId() != null) {
                    integrationObjectAndMessageIdPairs.add(messagePollingResult.getIrtInsertedEntityId());
                }
            }
        }
        return allMessagesInTheGroupWereDownloadedSuccessfully;
    }
}
