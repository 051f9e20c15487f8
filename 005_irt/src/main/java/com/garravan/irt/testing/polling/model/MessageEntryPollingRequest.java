/*
 * Models one polled message entry: its identifiers, status, timing and the list of per-message
 * polling results gathered for it. Static factories build the normal and SKIPPED variants. Each
 * starts from the three-argument required constructor and then fills optional fields through
 * setters. Static helpers then read the results lists of a batch of entries to settle each entry's
 * status and forward it to an IntegrationObjectPollingRequest. Other helpers detect or count
 * successful downloads and compose an error text.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Lombok's required-args constructor takes only messageEntryId, integrationObjectId and
 * initialMessageEntry, the final fields without initializers; every other field starts at its
 * default or initializer and is filled by setters.
 */
@Getter
@Setter
@ToString
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MessageEntryPollingRequest implements Serializable {

    final String messageEntryId;
    final String integrationObjectId;
    final boolean initialMessageEntry;
    String ownerEntityId;
    MessageEntryPollingRequestStatus status;
    /**
     * Stamped once when the object is constructed and never reassigned, unlike startTime, which
     * callers supply.
     */
    final Date entityCreationDate = new Date();
    Date startTime;
    /**
     * Starts as an empty list, so the helpers below treat a new request as having no results:
     * COMPLETED on update, false for the success check, zero in the count.
     */
    List<MessagePollingResult> messagePollingResults = new ArrayList<>();
    String messageInterface;
    String additionalMessage;
    String runId;
    String runtimeLocationId;

    /**
     * Builds a request with owner, status and start time; runId, runtimeLocationId,
     * messageInterface and additionalMessage stay null.
     */
    public static MessageEntryPollingRequest create(String messageEntryId,
                                             String integrationObjectId,
                                             boolean initialMessageEntry,
                                             String ownerEntityId,
                                             MessageEntryPollingRequestStatus status,
                                             Date startTime) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, initialMessageEntry);
        messageEntryPollingRequest.setStartTime(startTime);
        messageEntryPollingRequest.setOwnerEntityId(ownerEntityId);
        messageEntryPollingRequest.setStatus(status);
        return messageEntryPollingRequest;
    }

    /**
     * Same as the shorter overload, but also sets runId and runtimeLocationId; the start time
     * arrives as logStart.
     */
    public static MessageEntryPollingRequest create(String messageEntryId,
                                             String integrationObjectId,
                                             boolean initialMessageEntry,
                                             String ownerEntityId,
                                             MessageEntryPollingRequestStatus status,
                                             String runId,
                                             Date logStart,
                                             String runtimeLocationId) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, initialMessageEntry);
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(ownerEntityId);
        messageEntryPollingRequest.setStatus(status);
        messageEntryPollingRequest.setRunId(runId);
        messageEntryPollingRequest.setRuntimeLocationId(runtimeLocationId);
        return messageEntryPollingRequest;
    }

    /**
     * Skipped root entry: initialMessageEntry is forced true, the owner is the integration object
     * id itself and status is SKIPPED; this variant records messageInterface but not runId or
     * runtimeLocationId.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForPro(String messageEntryId,
                                                                             String integrationObjectId,
                                                                             String messageInterface,
                                                                             String additionalMessage,
                                                                             Date startTime) {

        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, true);
        messageEntryPollingRequest.setStartTime(startTime);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setMessageInterface(messageInterface);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * Like the Pro variant, but stores runId and runtimeLocationId instead of messageInterface.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForCpi(String messageEntryId,
                                                                             String integrationObjectId,
                                                                             String runId,
                                                                             String additionalMessage,
                                                                             Date logStart,
                                                                             String runtimeLocationId) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, true);
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setRunId(runId);
        messageEntryPollingRequest.setRuntimeLocationId(runtimeLocationId);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * Minimal skipped root entry that carries only the additional message and start time besides
     * the fixed root flag, owner and SKIPPED values.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForB2BScenario(String messageEntryId,
                                                                                     String integrationObjectId,
                                                                                     String additionalMessage,
                                                                                     Date logStart) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, true);
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * Settles each entry's final status from its own results and pushes it to the shared
     * integration request in list order; every entry is passed the same ownerEntityId and
     * receivedMessageType, with null as the fourth argument.
     */
    public static void updateMessageEntryPollingRequests(List<MessageEntryPollingRequest> messageEntryPollingRequestList,
                                                         String ownerEntityId,
                                                         IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                         ReceivedMessageType receivedMessageType) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            // COMPLETED is the default, including for an entry with no results; one
            // MESSAGE_ALREADY_EXISTS result anywhere overrides it, e.g. [SUCCESSFUL,
            // MESSAGE_ALREADY_EXISTS] yields PROCESSED_EARLIER, and the loop breaks because no
            // later result can change the outcome.
            MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = MessageEntryPollingRequestStatus.COMPLETED;

            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MessagePollingStatus.MESSAGE_ALREADY_EXISTS.equals(messagePollingResult.getStatus())) {
                    messageEntryPollingRequestStatus = MessageEntryPollingRequestStatus.PROCESSED_EARLIER;
                    break;
                }
            }

            // The status is stored on the entry before the integration request is updated, so that
            // call sees the entry already carrying its new status.
            messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                messageEntryPollingRequest,
                ownerEntityId,
                receivedMessageType,
                null,
                messageEntryPollingRequestStatus
            );
        }
    }

    /**
     * Asks MessagePollingResult about each entry's results and returns true as soon as one entry
     * reports not-loaded messages; an empty list gives false.
     */
    public static boolean checkIfMessageEntryPollingRequestHasNotLoadedMessages(List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        boolean hasNotLoadedMessages = false;

        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            // Once a true answer is held, stop so that a later entry cannot overwrite it with
            // false.
            if (hasNotLoadedMessages) {
                break;
            }
            hasNotLoadedMessages = MessagePollingResult.checkIfMessagePollingRequestsHaveNotLoadedMessages(messageEntryPollingRequest.getMessagePollingResults());
        }

        return hasNotLoadedMessages;
    }

    /**
     * Skips null entries and returns on the first SUCCESSFUL result in any entry; an empty list,
     * or one with no SUCCESSFUL results, gives false. It is true exactly when
     * getCountOfSuccessfullyDownloadedPayloads would return more than zero.
     */
    public static boolean checkIfAtLeastOneMessageWasDownloadedSuccessfully(List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            if (messageEntryPollingRequest == null) {
                continue;
            }
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Totals SUCCESSFUL results over all non-null entries; e.g. entries with two and one
     * SUCCESSFUL results plus a null entry give 3.
     */
    public static int getCountOfSuccessfullyDownloadedPayloads(List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        int count = 0;
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            if (messageEntryPollingRequest == null) {
                continue;
            }
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Starts with the entry id and the root request as rendered by Lombok's toString, which lists
     * its fields including its results; only when nothing was downloaded does it add the number of
     * entries in the list.
     */
    public static String buildErrorMessageForAfdThatWasNotHandledSuccessfully(
        String messageEntryId,
        MessageEntryPollingRequest rootMessageEntryPollingRequest,
        boolean atLeastOneMessageWasDownloadedSuccessfully,
        List<MessageEntryPollingRequest> messageEntryPollingRequestList
    ) {
        StringBuilder errorBuilder = new StringBuilder(String.format("AFD %s was not handled successfully, ", messageEntryId));
        errorBuilder.append("rootMessageEntryPollingRequest = ").append(rootMessageEntryPollingRequest);
        if (!atLeastOneMessageWasDownloadedSuccessfully) {
            // CollectionUtils.size treats a null list as size 0, so a null list still yields a
            // message, reading None of 0.
            errorBuilder.append(
                String.format("None of %s messages in hierarchy were downloaded successfully", CollectionUtils.size(messageEntryPollingRequestList))
            );
        }
        return errorBuilder.toString();
    }
}
