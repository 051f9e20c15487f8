/*
 * Deletes transports with their dependent records in one transaction, and separately deletes
 * transport items found by tracked object ids. Transport deletion loads the transports matching
 * the given ids and organization id and, unless allowed, rejects the request if any is active. It
 * then collects ticket links, CTS child links, trace and agreements-archive blob entries, removes
 * those, and deletes the transports last. Item deletion maps each item to its source item id, so a
 * source item and the items derived from it are deleted together.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class TransportDeletionService {

    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    @Transactional
    public void deleteTransports(List<String> transportIds, String organizationId) {
        // Passes false, so any active transport among the matches makes the call throw.
        deleteTransports(transportIds, false, organizationId);
    }

    @Transactional
    public void deleteTransports(List<String> transportIds, boolean allowActiveTransportsDeletion, String organizationId) {
        log.debug("#deleteTransports(List<String> transportIds, boolean allowActiveTransportsDeletion, String organizationId): {}, {}, {}", transportIds, allowActiveTransportsDeletion, organizationId);
        // Every DAO call in this method runs with batch mode off.
        boolean batchMode = false;

        // The criteria carries the organization id as well as the ids, and only the transports it
        // returns are acted on.
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);

        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, false);
        if (!allowActiveTransportsDeletion) {
            // Validation runs before any deletion, so a rejected request deletes nothing.
            validateTransportsDeletion(transports);
        }

        // Sets remove duplicates: a CTS child passed in directly and also found under its root is
        // deleted once.
        Set<String> transportIdsToDelete = new HashSet<>();
        Set<String> transportTracesIds = new HashSet<>();
        Set<String> ctsChildTransportIds = new HashSet<>();
        List<String> agreementsArchiveIds = new ArrayList<>();

        for (Transport transport : transports) {
            transportIdsToDelete.add(transport.getId());
            if (transport.getDeserializedAdditionalData().getTraceId() != null) {
                transportTracesIds.add(transport.getDeserializedAdditionalData().getTraceId());
            }
            if (transport.getDeserializedAdditionalData().getAgreementsArchiveId() != null) {
                agreementsArchiveIds.add(transport.getDeserializedAdditionalData().getAgreementsArchiveId());
            }
            // CTS handling applies only to PRO-platform transports: a root pulls all its children
            // into the deletion, while a child only adds its id for link removal.
            if (Platform.PRO.equals(transport.getLandscape().getPlatform())) {
                if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                    List<String> ctsChildTransportIdsByParentId = transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), batchMode);
                    ctsChildTransportIds.addAll(ctsChildTransportIdsByParentId);
                    transportIdsToDelete.addAll(ctsChildTransportIdsByParentId);
                } else if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
                    ctsChildTransportIds.add(transport.getId());
                }
            }
        }

        // Links and blob entries are removed before the transports, which are deleted in the final
        // step.
        transportDao.deleteAllLinksBetweenTransportAndTicketByTransportIds(new ArrayList<>(transportIdsToDelete), batchMode);
        transportDao.deleteCtsTransportLinksByCtsChildTransportIds(new ArrayList<>(ctsChildTransportIds), batchMode);
        // The blob deletions are skipped on empty lists, unlike the two link deletions above,
        // which may receive empty lists.
        if (!transportTracesIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(new ArrayList<>(transportTracesIds), batchMode);
        }
        if (!agreementsArchiveIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(new ArrayList<>(agreementsArchiveIds), batchMode);
        }
        transportDao.deleteByIds(new ArrayList<>(transportIdsToDelete), batchMode);
    }

    @Transactional
    public void deleteTransportItemsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        List<TransportItem> transportItems = transportDao.getTransportItemsByTrackedObjectIds(trackedObjectIds, batchMode);
        Set<String> sourceTransportItemIds = new HashSet<>();
        for (TransportItem transportItem : transportItems) {
            // A derived item is replaced by its source id; items A (a source) and B (sourced from
            // A) both yield A.
            if (transportItem.isSourceTransportItem()) {
                sourceTransportItemIds.add(transportItem.getId());
            } else {
                sourceTransportItemIds.add(transportItem.getSourceTransportItemId());
            }
        }
        // Removes each collected source item and every item whose source is one of them.
        transportDao.deleteTransportItemsByIdsOrSourceTransportItemIds(new ArrayList<>(sourceTransportItemIds), batchMode);
    }

    private void validateTransportsDeletion(List<Transport> transports) {
        List<String> activeTechnicalTransportIds = transports.stream()
            .filter(Transport::isActive)
            .map(Transport::getTechnicalTransportId)
            .collect(Collectors.toList());
        // One active transport fails the whole call; the message lists the technical ids, for
        // example "Active transports can't be deleted: T1, T2".
        if (CollectionUtils.size(activeTechnicalTransportIds) > 0) {
            throw new ApplicationDaoException(String.format("Active transports can't be deleted: %s", StringUtils.join(activeTechnicalTransportIds, ", ")));
        }
    }


}
