/*
 * Changes a transport's status, both on user request and after transport processes. A manual
 * change loads the transport with its links, checks the allowed source status, reviewer rights and
 * validation, and records approval data. It then serializes the additional data, updates the row
 * and sends a notification, in that order. Process-driven moves derive the status from the
 * transport items and save only when it changes. The approval state of each landscape item lives
 * in a map keyed by landscape item id inside the deserialized additional data, so that data must
 * be serialized before every update.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.request.UpdateTransportStatusRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.notification.email.TransportEmailNotificationService;
import com.garravan.irt.devops.transport.validation.TransportValidationResult;
import com.garravan.irt.devops.transport.validation.TransportValidationService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Status workflow of transports: CREATED -> WAITING_FOR_APPROVAL -> IN_PROGRESS (approved) or
 * DECLINED, IN_PROGRESS -> IMPORTED / REVERTED after transport processes, and CANCELED. Approvals
 * are kept per landscape item in the transport's additional data.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportStatusTransitionService {

    /**
     * Organization property read on each review check. The default passed in is "true", so
     * creators may approve their own transports unless the property says otherwise.
     */
    private static final String CREATOR_CAN_APPROVE_OWN_TRANSPORTS_PROPERTY = "transportCreatorCanApproveOwnTransports";

    private final TransportSearchService transportSearchService;
    private final TransportDao transportDao;
    private final TransportValidationService transportValidationService;
    private final PropertyServiceFacade propertyServiceFacade;
    private final TransportEmailNotificationService transportEmailNotificationService;

    /**
     * Returns false when the transport is not valid for the requested status; the validation
     * errors are then stored on the transport.
     */
    @Transactional
    public boolean updateTransportStatus(
        String transportId,
        UpdateTransportStatusRequest updateTransportStatusRequest,
        String organizationId,
        String currentUserTechnicalId,
        String currentUserName,
        boolean batchMode
    ) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        TransportStatus newStatus = updateTransportStatusRequest.getTransportStatus();
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (newStatus == null) {
            throw new ApplicationException("Transport status must be set");
        }
        TransportStatus currentStatus = transport.getStatus();
        log.debug("Transport {}: {} -> {} requested by {}", transport.getTechnicalTransportId(), currentStatus, newStatus, currentUserName);

        switch (newStatus) {
            // Submitting is allowed from CREATED, or again after a decline. Validation comes
            // first, and an invalid transport returns false without this method saving anything.
            case WAITING_FOR_APPROVAL -> {
                requireStatus(transport, TransportStatus.CREATED, TransportStatus.DECLINED);
                if (!validate(transport, batchMode)) {
                    return false;
                }
                LandscapeItem landscapeItemToApprove = getLandscapeItemToApprove(transport, updateTransportStatusRequest.getLandscapeItemId());
                // Approval is needed when the landscape requires it for every transport or when
                // the chosen target requires it. Otherwise submitting goes straight to IN_PROGRESS
                // and no approval entry is written.
                if (transport.getLandscape().isRequireTransportApproval() || landscapeItemToApprove.isRequireApproval()) {
                    putLandscapeItemApprovalData(transport, landscapeItemToApprove, LandscapeItemStatus.WAITING_FOR_APPROVAL, null, null);
                    transport.setStatus(TransportStatus.WAITING_FOR_APPROVAL);
                } else {
                    transport.setStatus(TransportStatus.IN_PROGRESS);
                }
            }
            case IN_PROGRESS, DECLINED -> {
                // Shortcut: a CREATED transport can go directly to IN_PROGRESS when neither the
                // landscape nor the chosen target needs approval. It still has to be valid.
                if (currentStatus == TransportStatus.CREATED && newStatus == TransportStatus.IN_PROGRESS
                    && !transport.getLandscape().isRequireTransportApproval()
                    && !getLandscapeItemToApprove(transport, updateTransportStatusRequest.getLandscapeItemId()).isRequireApproval()) {
                    if (!validate(transport, batchMode)) {
                        return false;
                    }
                    transport.setStatus(TransportStatus.IN_PROGRESS);
                } else {
                    // Every other approve or decline needs WAITING_FOR_APPROVAL and a user allowed
                    // to review. Only approving is validated; declining never is.
                    requireStatus(transport, TransportStatus.WAITING_FOR_APPROVAL);
                    requireThatUserCanReview(transport, currentUserTechnicalId, organizationId);
                    if (newStatus == TransportStatus.IN_PROGRESS && !validate(transport, batchMode)) {
                        return false;
                    }
                    LandscapeItem landscapeItemToApprove = getLandscapeItemToApprove(transport, updateTransportStatusRequest.getLandscapeItemId());
                    // Two records are kept. The per-landscape-item status replaces any earlier
                    // entry for that item, and an entry with reviewer, comment and date is
                    // appended to the transport's approval history.
                    putLandscapeItemApprovalData(
                        transport,
                        landscapeItemToApprove,
                        newStatus == TransportStatus.IN_PROGRESS ? LandscapeItemStatus.IN_PROGRESS : LandscapeItemStatus.DECLINED,
                        currentUserTechnicalId,
                        updateTransportStatusRequest.getReviewerComment()
                    );
                    TransportApprovalData transportApprovalData = new TransportApprovalData();
                    transportApprovalData.setReviewer(currentUserTechnicalId);
                    transportApprovalData.setReviewerComment(updateTransportStatusRequest.getReviewerComment());
                    transportApprovalData.setApprovalStatus(newStatus == TransportStatus.IN_PROGRESS ? TransportApprovalStatus.APPROVED : TransportApprovalStatus.DECLINED);
                    transportApprovalData.setDate(new Date());
                    transport.getDeserializedAdditionalData().getTransportApprovalDataList().add(transportApprovalData);
                    // Deciding clears the assigned reviewer, so a later approval stage starts
                    // unassigned.
                    transport.setAssignedReviewer(null);
                    transport.setStatus(newStatus);
                }
            }
            case CANCELED -> {
                // Cancel is refused only from IMPORTED or CANCELED. Every other status can be
                // canceled, and canceling also marks the transport inactive.
                if (currentStatus == TransportStatus.IMPORTED || currentStatus == TransportStatus.CANCELED) {
                    throw new ApplicationException(String.format("Transport in %s status can't be canceled", currentStatus));
                }
                transport.setStatus(TransportStatus.CANCELED);
                transport.setActive(false);
            }
            // Any other requested status, such as IMPORTED or REVERTED, is refused here; those are
            // set only by the process-driven methods.
            default -> throw new ApplicationException(String.format(
                "Transport status can't be changed to %s manually. It's set by the transport processes", newStatus
            ));
        }

        // The additional data is serialized before the update so the approval changes made above
        // are stored. The notification follows the update, and a false return never reaches these
        // steps.
        transport.serializeAdditionalData();
        transportDao.update(transport, batchMode);
        transportEmailNotificationService.sendTransportStatusChangeNotificationIfNeeds(transport);
        return true;
    }

    /**
     * Lets a reviewer take a waiting transport, with the same status and creator checks as
     * approving. The landscape item lookup only serves to throw when the given id is not a target.
     * The additional data isn't changed here, so it isn't serialized before the update.
     */
    @Transactional
    public void assignReviewer(String transportId, String landscapeItemId, String currentUserTechnicalId, String organizationId) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        requireStatus(transport, TransportStatus.WAITING_FOR_APPROVAL);
        requireThatUserCanReview(transport, currentUserTechnicalId, organizationId);
        getLandscapeItemToApprove(transport, landscapeItemId);
        transport.setAssignedReviewer(currentUserTechnicalId);
        transportDao.update(transport);
        transportEmailNotificationService.sendAssignedReviewerChangeNotification(transport);
    }

    /**
     * After a process: IMPORTED when every item of the last landscape item is imported (or already
     * existed there); REVERTED when nothing is imported on any target anymore and something was
     * reverted.
     */
    public void moveTransportToImportedOrRevertedIfNecessary(Transport transport, String userName, String userTechnicalId) {
        Landscape landscape = transport.getLandscape();
        List<LandscapeItem> targetLandscapeItems = landscape.getTargetLandscapeItems();
        // With no targets there is nothing to judge, so the status is left as it is.
        if (targetLandscapeItems.isEmpty()) {
            return;
        }
        // Source items are excluded, so only items on the target side decide the outcome.
        Map<String, List<TransportItem>> landscapeItemIdToItems = transport.getTransportItems()
            .stream()
            .filter(item -> !item.isSourceTransportItem() && item.getLandscapeItemId() != null)
            .collect(Collectors.groupingBy(TransportItem::getLandscapeItemId));
        // Example with targets T1 and T2. All T2 items imported or skipped gives IMPORTED. T1
        // reverted with every T2 item NOT_IMPORTED_YET gives REVERTED. An IMPORTED transport whose
        // T2 was rolled back while T1 stays imported goes back to IN_PROGRESS.
        List<TransportItem> lastLandscapeItemItems = landscapeItemIdToItems.get(targetLandscapeItems.getLast().getId());
        List<TransportItem> targetItems = landscapeItemIdToItems.values().stream().flatMap(List::stream).toList();

        TransportStatus newStatus = null;
        // IMPORTED is judged on the last target only, and a last target with no items never
        // counts. REVERTED needs at least one REVERTED item, with every target item either
        // REVERTED or NOT_IMPORTED_YET.
        if (lastLandscapeItemItems != null && !lastLandscapeItemItems.isEmpty()
            && lastLandscapeItemItems.stream().allMatch(item -> item.getStatus() == TransportItemStatus.IMPORTED_SUCCESSFULLY
            || item.getStatus() == TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST)) {
            newStatus = TransportStatus.IMPORTED;
        } else if (!targetItems.isEmpty()
            && targetItems.stream().anyMatch(item -> item.getStatus() == TransportItemStatus.REVERTED)
            && targetItems.stream().allMatch(item -> item.getStatus() == TransportItemStatus.REVERTED
            || item.getStatus() == TransportItemStatus.NOT_IMPORTED_YET)) {
            newStatus = TransportStatus.REVERTED;
        } else if (transport.getStatus() == TransportStatus.IMPORTED) {
            // a rollback of the last landscape item leaves the earlier ones imported
            newStatus = TransportStatus.IN_PROGRESS;
        }
        // Saves only on a real change; when no rule matches, or the status is already the same,
        // nothing is written.
        if (newStatus != null && newStatus != transport.getStatus()) {
            log.info("Transport {} moved from {} to {} after the process of {} ({})", transport.getTechnicalTransportId(), transport.getStatus(), newStatus, userName, userTechnicalId);
            transport.setStatus(newStatus);
            transport.serializeAdditionalData();
            transportDao.update(transport);
        }
    }

    /**
     * On landscapes with more than one target, the next landscape item after the one just imported
     * may need its own approval: the transport then waits for it.
     */
    public void moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(Transport transport, LandscapeItem targetLandscapeItem, String userName) {
        Landscape landscape = transport.getLandscape();
        // Binary landscapes and a null target never start a new approval stage.
        if (landscape.isBinary() || targetLandscapeItem == null) {
            return;
        }
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        // indexOf relies on equals. When that finds nothing, a second search by id runs and,
        // having no break, picks the last match.
        int index = landscapeItems.indexOf(targetLandscapeItem);
        if (index < 0) {
            for (int i = 0; i < landscapeItems.size(); i++) {
                if (landscapeItems.get(i).getId().equals(targetLandscapeItem.getId())) {
                    index = i;
                }
            }
        }
        // The last landscape item has no next stage, so nothing happens.
        if (index < 0 || index + 1 >= landscapeItems.size()) {
            return;
        }
        LandscapeItem nextLandscapeItem = landscapeItems.get(index + 1);
        // Example: landscape items S, T1, T2 where T2 requires approval. After an import to T1
        // (index 1), T2 gets a WAITING_FOR_APPROVAL entry and the transport moves to
        // WAITING_FOR_APPROVAL.
        if (!nextLandscapeItem.isRequireApproval()) {
            return;
        }
        putLandscapeItemApprovalData(transport, nextLandscapeItem, LandscapeItemStatus.WAITING_FOR_APPROVAL, null, null);
        transport.setStatus(TransportStatus.WAITING_FOR_APPROVAL);
        transport.serializeAdditionalData();
        transportDao.update(transport);
        log.info("Transport {} waits for approval for {} after import by {}", transport.getTechnicalTransportId(), nextLandscapeItem.getSystemDescription(), userName);
        transportEmailNotificationService.sendTransportStatusChangeNotificationIfNeeds(transport);
    }

    /**
     * Only the validity flag is read from the result.
     */
    private boolean validate(Transport transport, boolean batchMode) {
        TransportValidationResult transportValidationResult = transportValidationService.validateTransport(transport, batchMode);
        return transportValidationResult.isValid();
    }

    /**
     * Passes when the current status equals any allowed status. With no allowed statuses it always
     * throws.
     */
    private void requireStatus(Transport transport, TransportStatus... allowedStatuses) {
        for (TransportStatus allowedStatus : allowedStatuses) {
            if (allowedStatus == transport.getStatus()) {
                return;
            }
        }
        throw new ApplicationException(String.format(
            "Transport %s is in %s status. The operation is possible only in %s status",
            transport.getTechnicalTransportId(),
            transport.getStatus(),
            java.util.Arrays.toString(allowedStatuses)
        ));
    }

    private void requireThatUserCanReview(Transport transport, String userTechnicalId, String organizationId) {
        // Read on every call. Boolean.parseBoolean treats only "true", ignoring case, as true, so
        // any other value blocks self-approval.
        boolean creatorCanApprove = Boolean.parseBoolean(
            propertyServiceFacade.getByOrganizationIdAndName(organizationId, CREATOR_CAN_APPROVE_OWN_TRANSPORTS_PROPERTY, "true").getValue()
        );
        // A null user id, or a transport without a creator, never matches, so the check passes.
        if (!creatorCanApprove && userTechnicalId != null && userTechnicalId.equals(transport.getCreatedBy())) {
            throw new ApplicationException("The creator of a transport is not allowed to approve or decline it");
        }
    }

    /**
     * The landscape item given by the caller, or the first target landscape item waiting for
     * approval, or the first target landscape item.
     */
    private LandscapeItem getLandscapeItemToApprove(Transport transport, String landscapeItemId) {
        // An explicit id must be one of the targets, otherwise the call throws. Without an id, a
        // pending approval entry decides, falling back to the first target.
        List<LandscapeItem> targetLandscapeItems = transport.getLandscape().getTargetLandscapeItems();
        if (targetLandscapeItems.isEmpty()) {
            throw new ApplicationException("Landscape of transport " + transport.getTechnicalTransportId() + " has no target systems");
        }
        if (landscapeItemId != null) {
            return targetLandscapeItems.stream()
                .filter(landscapeItem -> landscapeItem.getId().equals(landscapeItemId))
                .findFirst()
                .orElseThrow(() -> new ApplicationException("Landscape item " + landscapeItemId + " is not a target of the transport"));
        }
        // Example: targets T1 and T2, where T2's entry is WAITING_FOR_APPROVAL and T1's is
        // IN_PROGRESS, returns T2. With no waiting entry at all, T1 is returned.
        Map<String, LandscapeItemApprovalData> approvals = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData();
        return targetLandscapeItems.stream()
            .filter(landscapeItem -> approvals.containsKey(landscapeItem.getId())
                && approvals.get(landscapeItem.getId()).getLandscapeItemStatus() == LandscapeItemStatus.WAITING_FOR_APPROVAL)
            .findFirst()
            .orElse(targetLandscapeItems.getFirst());
    }

    /**
     * Overwrites any earlier entry for the same landscape item and stamps the current time. The
     * caller must serialize the additional data and update the transport for the entry to be
     * stored.
     */
    private void putLandscapeItemApprovalData(Transport transport, LandscapeItem landscapeItem, LandscapeItemStatus status, String reviewer, String reviewerComment) {
        LandscapeItemApprovalData landscapeItemApprovalData = new LandscapeItemApprovalData();
        landscapeItemApprovalData.setLandscapeItemStatus(status);
        landscapeItemApprovalData.setReviewer(reviewer);
        landscapeItemApprovalData.setReviewerComment(reviewerComment);
        landscapeItemApprovalData.setDate(new Date());
        transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().put(landscapeItem.getId(), landscapeItemApprovalData);
    }
}
