/*
 * Reads what a documentation sync needs for one agent in one organization: up to 5000 tracked
 * objects with no documentation, up to 5000 documentations in FAILED or PENDING status, or up to
 * 5000 documentations without an embedding. Documentations carry only a tracked object id, so
 * loadShortInfoMap fetches the short info that supplies name and SWC name. When the agent's
 * additional data has active scope filters, each list is narrowed to the objects
 * IflowDocumentationScopeFilter.isInScope accepts by SWC name and object name; otherwise the lists
 * are returned exactly as loaded.
 */
package com.garravan.irt.ai.application.documentation.sync;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.iflowdocumentation.IflowDocumentationScopeFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads documentation sync inputs inside a single read-only transaction.
 */
@Service
@AllArgsConstructor
public class IflowDocumentationSyncDataLoader {

    /**
     * Limit passed to each query, so an unfiltered list holds at most this many entries.
     */
    private static final int SYNC_BATCH_LIMIT = 5000;

    private final IflowDocumentationDao iflowDocumentationDao;
    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Both status queries and the short info lookup run inside this one read-only transaction.
     */
    @Transactional(readOnly = true)
    public DocumentationSyncInput loadDocumentationSyncInput(
        String agentId,
        String organizationId,
        Agent.AdditionalData additionalData
    ) {
        List<TrackedObjectShortInfo> trackedObjectsWithoutDocs = iflowDocumentationDao
            .findTrackedObjectsWithoutDocumentation(SYNC_BATCH_LIMIT, agentId, organizationId);

        List<IflowDocumentation> documentationsToRegenerate = iflowDocumentationDao.findIflowDocumentationsByStatuses(
            List.of(IflowDocumentationStatus.FAILED, IflowDocumentationStatus.PENDING),
            SYNC_BATCH_LIMIT,
            agentId,
            organizationId
        );

        // Names are collected before scope filtering, so the map also keeps entries for objects
        // that the filter later drops.
        Map<String, String> trackedObjectIdToName = new HashMap<>();
        for (TrackedObjectShortInfo shortInfo : trackedObjectsWithoutDocs) {
            trackedObjectIdToName.put(shortInfo.getId(), shortInfo.getName());
        }
        Map<String, TrackedObjectShortInfo> idToShortInfo = loadShortInfoMap(
            documentationsToRegenerate.stream().map(IflowDocumentation::getTrackedObjectId).toList()
        );
        // If an id appears in both sources, the name from the short info lookup overwrites the
        // earlier entry.
        for (TrackedObjectShortInfo shortInfo : idToShortInfo.values()) {
            trackedObjectIdToName.put(shortInfo.getId(), shortInfo.getName());
        }

        // Without active filters the loaded lists are returned unchanged, skipping the per-object
        // scope checks.
        if (!IflowDocumentationScopeFilter.hasActiveFilters(additionalData)) {
            return new DocumentationSyncInput(trackedObjectsWithoutDocs, documentationsToRegenerate, trackedObjectIdToName);
        }

        List<TrackedObjectShortInfo> filteredTrackedObjects = trackedObjectsWithoutDocs.stream()
            .filter(shortInfo -> IflowDocumentationScopeFilter.isInScope(
                shortInfo.getSwcName(),
                shortInfo.getName(),
                additionalData
            ))
            .toList();

        List<IflowDocumentation> filteredDocumentationsToRegenerate = new ArrayList<>();
        for (IflowDocumentation documentation : documentationsToRegenerate) {
            TrackedObjectShortInfo shortInfo = idToShortInfo.get(documentation.getTrackedObjectId());
            // With filters active, a documentation whose tracked object has no short info is
            // dropped, since its scope cannot be judged.
            if (shortInfo != null
                && IflowDocumentationScopeFilter.isInScope(shortInfo.getSwcName(), shortInfo.getName(), additionalData)) {
                filteredDocumentationsToRegenerate.add(documentation);
            }
        }

        return new DocumentationSyncInput(
            filteredTrackedObjects,
            filteredDocumentationsToRegenerate,
            trackedObjectIdToName
        );
    }

    @Transactional(readOnly = true)
    public List<IflowDocumentation> loadDocumentationsNeedingEmbedding(
        String agentId,
        String organizationId,
        Agent.AdditionalData additionalData
    ) {
        List<IflowDocumentation> documentations = iflowDocumentationEmbeddingDao.findDocumentationsWithoutEmbedding(
            SYNC_BATCH_LIMIT,
            agentId,
            organizationId
        );

        // Short info is only looked up when filters are active, because scope checks need the SWC
        // name and object name.
        if (!IflowDocumentationScopeFilter.hasActiveFilters(additionalData)) {
            return documentations;
        }

        Map<String, TrackedObjectShortInfo> idToShortInfo = loadShortInfoMap(
            documentations.stream().map(IflowDocumentation::getTrackedObjectId).toList()
        );

        return documentations.stream()
            .filter(documentation -> {
                TrackedObjectShortInfo shortInfo = idToShortInfo.get(documentation.getTrackedObjectId());
                return shortInfo != null && IflowDocumentationScopeFilter.isInScope(
                    shortInfo.getSwcName(),
                    shortInfo.getName(),
                    additionalData
                );
            })
            .toList();
    }

    /**
     * Empty input returns an empty immutable map without a DAO call. The merge function keeps the
     * first entry for a repeated id, e.g. two records for id a yield one entry, so toMap does not
     * throw on duplicates.
     */
    private Map<String, TrackedObjectShortInfo> loadShortInfoMap(List<String> trackedObjectIds) {
        if (trackedObjectIds.isEmpty()) {
            return Map.of();
        }

        List<TrackedObjectShortInfo> shortInfoList =
            trackedObjectDao.getTrackedObjectShortInfoListByIds(trackedObjectIds);

        return shortInfoList.stream().collect(Collectors.toMap(
            GeneralShortInfo::getId,
            Function.identity(),
            (first, second) -> first
        ));
    }
}
