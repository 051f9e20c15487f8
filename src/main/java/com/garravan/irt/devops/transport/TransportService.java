/*
 * Service for three standalone transport operations, each run in its own transaction. It checks
 * that a security content object's credential is stored, copies an earlier object version's
 * transport configuration to the transported versions, and marks the not-yet-imported items of one
 * target as skipped. Transports are read with their links through TransportSearchService and
 * changes are written through TransportDao. After skipping, control passes to
 * TransportStatusTransitionService, so the transport may move to IMPORTED or REVERTED.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.dto.request.SkipImportRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operations on a transport outside transport processes: security content credential check,
 * moving transport configurations (with their passwords) to the transported object versions and
 * skipping the import on a system where the objects already are.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportService {

    private final TransportDao transportDao;
    private final TransportSearchService transportSearchService;
    private final SecurityContentCredentialDao securityContentCredentialDao;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TransportStatusTransitionService transportStatusTransitionService;

    /**
     * A security content object can only be imported when its credential is stored in the tool;
     * the outcome is written to the item's error message.
     */
    @Transactional
    public void checkSecurityContent(String transportItemId, String organizationId) {
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
        // A missing item ends the check with an exception before anything is written.
        if (transportItem == null) {
            throw new ApplicationException("Cannot find transport item " + transportItemId);
        }
        // A target item points to its source item. The configuration and the tracked object are
        // read through the source item, while the result is written on the item that was asked
        // for.
        TransportItem sourceTransportItem = transportItem.getSourceTransportItemId() != null
            ? transportDao.getTransportItemByIdAndOrganizationId(transportItem.getSourceTransportItemId(), organizationId)
            : transportItem;
        TrackedObject trackedObject = transportConfigurationSimpleService.getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
            sourceTransportItem.getId(), organizationId, true, false
        ).getTrackedObject();
        if (!TrackedObjectType.isSecurityContentObject(trackedObject.getObjectType())) {
            throw new ApplicationException(String.format("%s is not a security content object", trackedObject.getName()));
        }
        // The credential counts as stored when any record exists for the object's id. The message
        // is cleared when one is found and set otherwise, so running the check again after a
        // credential is added removes an earlier message.
        boolean credentialStored = securityContentCredentialDao.selectByTrackedObjectId(trackedObject.getId()) != null;
        transportItem.setErrorMessage(credentialStored
            ? null
            : String.format("%s doesn't have credential value stored in the Garravan tool", trackedObject.getName()));
        transportDao.updateTransportItem(transportItem);
    }

    /**
     * Objects whose transported version has no configuration of its own get a copy of the
     * configuration of their object group (an earlier version), password values included.
     */
    @Transactional
    public void migratePasswordsIfPossible(String transportId, String organizationId, String currentUserName) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        List<TrackedObject> sourceTrackedObjects = transport.getSourceTrackedObjects();
        // Configurations are looked up per source object in the transport's landscape. An object
        // missing from the map is treated like an empty Optional.
        Map<String, Optional<TransportConfiguration>> configurations =
            transportConfigurationSimpleService.getTransportConfigurations(transport.getLandscapeId(), sourceTrackedObjects);
        int migrated = 0;
        for (TrackedObject trackedObject : sourceTrackedObjects) {
            Optional<TransportConfiguration> transportConfiguration = configurations.getOrDefault(trackedObject.getId(), Optional.empty());
            // The object is skipped when it has no configuration, when the configuration already
            // belongs to this object version, or when the configuration holds no data. Example: v2
            // resolves to v1's configuration, so v1's data is saved under v2; a version whose
            // configuration is its own is skipped.
            if (transportConfiguration.isEmpty()
                || trackedObject.getId().equals(transportConfiguration.get().getTrackedObjectId())
                || transportConfiguration.get().getTransportConfigurationData() == null) {
                continue;
            }
            transportConfigurationServiceLocator.saveTransportConfiguration(
                transport.getLandscapeId(),
                trackedObject.getId(),
                transportConfiguration.get().getTransportConfigurationData(),
                Collections.emptySet(),
                false,
                false,
                organizationId,
                currentUserName
            );
            // The counter only feeds the log line. The copies are saved one object at a time
            // inside the same transaction.
            migrated++;
        }
        log.info("Transport configurations of {} objects of transport {} were migrated by {}", migrated, transport.getTechnicalTransportId(), currentUserName);
    }

    /**
     * The items of the landscape item that were not imported yet are marked as already existing
     * there, with the source object as their object.
     */
    @Transactional
    public void skipImport(SkipImportRequest skipImportRequest, String organizationId, String currentUserName, String currentUserTechnicalId) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(skipImportRequest.getTransportId(), organizationId);
        // Only IN_PROGRESS transports can skip an import, and this is checked before anything is
        // changed.
        if (transport.getStatus() != TransportStatus.IN_PROGRESS) {
            throw new ApplicationException("Import can be skipped only for transports in IN_PROGRESS status");
        }
        // Without an explicit landscape item, the one computed for the next import is used. When
        // neither is set, the call fails.
        String landscapeItemId = skipImportRequest.getLandscapeItemId() != null
            ? skipImportRequest.getLandscapeItemId()
            : transport.getLandscapeItemIdToImportTo();
        if (landscapeItemId == null) {
            throw new ApplicationException("Transport " + transport.getTechnicalTransportId() + " has no system to import to");
        }
        // Maps item id to item so source items can be found. Duplicate ids keep the first item, so
        // toMap does not throw.
        Map<String, TransportItem> idToItem = transport.getTransportItems().stream()
            .collect(java.util.stream.Collectors.toMap(TransportItem::getId, item -> item, (first, second) -> first));
        int skipped = 0;
        for (TransportItem transportItem : transport.getTransportItems()) {
            // Only items of the chosen landscape item that are still NOT_IMPORTED_YET change.
            // Every other status is left as it is, so repeating the call skips nothing new.
            if (!landscapeItemId.equals(transportItem.getLandscapeItemId()) || transportItem.getStatus() != TransportItemStatus.NOT_IMPORTED_YET) {
                continue;
            }
            TransportItem sourceTransportItem = idToItem.get(transportItem.getSourceTransportItemId());
            transportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
            // The user's comment is stored in the item's error message field.
            transportItem.setErrorMessage(skipImportRequest.getComment());
            // An item without its own tracked object takes the source item's object; an item that
            // already has one keeps it.
            if (sourceTransportItem != null && transportItem.getTrackedObjectId() == null) {
                transportItem.setTrackedObjectId(sourceTransportItem.getTrackedObjectId());
            }
            transportDao.updateTransportItem(transportItem);
            skipped++;
        }
        log.info("Import of {} items of transport {} was skipped by {}", skipped, transport.getTechnicalTransportId(), currentUserName);
        // Runs after every item is saved, so the status check sees the new SKIPPED statuses on the
        // same item objects. Skipping the last target can move the transport to IMPORTED.
        transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(transport, currentUserName, currentUserTechnicalId);
    }
}
