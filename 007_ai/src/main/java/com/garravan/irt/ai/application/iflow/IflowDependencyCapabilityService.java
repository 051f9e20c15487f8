package com.garravan.irt.ai.application.iflow;

import com.garravan.irt.ai.domain.iflow.DependencyNode;
import com.garravan.irt.ai.domain.iflow.IflowDependencyGraph;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Application capability service for dependency graph retrieval. No LangChain4j annotations.
 * Parents entry always with type = PACKAGE.
 * Parents and children are returned in separate lists; IflowDependencyGraph has parents and children.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDependencyCapabilityService {

    /**
     * Object types fetched as children of an iFlow. Arrays.asList gives a fixed-size list, so add
     * or remove on this shared constant throws.
     */
    public static final List<TrackedObjectType> ALL_CHILD_CPI_TYPES = Arrays.asList(
            TrackedObjectType.SCRIPT_COLLECTION,
            TrackedObjectType.CPI_MESSAGE_MAPPING,
            TrackedObjectType.CPI_FUNCTION_LIBRARIES,
            TrackedObjectType.CPI_IMPORTED_ARCHIVES,
            TrackedObjectType.MAPPING,
            TrackedObjectType.SCRIPT,
            TrackedObjectType.ARCHIVE,
            TrackedObjectType.SCHEMA,
            TrackedObjectType.CPI_FUNC_LIB,
            TrackedObjectType.CPI_IMPORTED_ARCHIVE,
            TrackedObjectType.CPI_IFLOW_CONFIGURATION,
            TrackedObjectType.VALUE_MAPPING,
            TrackedObjectType.FILE_DOCUMENT,
            TrackedObjectType.URL_DOCUMENT
    );

    /**
     * Object types searched as parents of an iFlow.
     */
    public static final List<TrackedObjectType> ALL_PARENT_CPI_TYPES = List.of(
            TrackedObjectType.PACKAGE
    );

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IflowResolutionCapabilityService resolutionService;

    /**
     * Retrieve dependency graph for iflows by ids and/or names.
     * Resolves ids and names via the resolution service, then builds parents/children for each iflow.
     *
     * @param iflowIds        list of iFlow ids or null/empty
     * @param iflowNames      list of iFlow names or null/empty
     * @param agentSystemName agent system name to narrow search
     * @param agentId         agent id to narrow search
     * @param organizationId  organization id
     * @param batchMode       batch mode flag passed to the parent/child searches
     * @return list of dependency graphs for resolved iflows (with parents/children, chains empty)
     */
    public List<IflowDependencyGraph> getDependencies(
            List<String> iflowIds,
            List<String> iflowNames,
            String agentSystemName,
            String agentId,
            String organizationId,
            boolean batchMode
    ) {
        log.debug("#getDependencies: organizationId={}, iflowIds (count)={}, iflowNames (count)={}",
                organizationId,
                iflowIds == null ? 0 : iflowIds.size(),
                iflowNames == null ? 0 : iflowNames.size());

        // Id matches come first, then name matches. The two are not de-duplicated, so an iFlow
        // given both by id and by name yields two graphs. Ids or names that match nothing are left
        // out.
        List<IflowResolutionCapabilityService.ResolvedIflow> resolvedIflows = resolutionService.resolveByIdsAndNames(iflowIds, iflowNames, agentSystemName, agentId, organizationId);
        List<IflowDependencyGraph> dependencies = new ArrayList<>();

        for (IflowResolutionCapabilityService.ResolvedIflow resolvedIflow : resolvedIflows) {
            TrackedObject trackedObject = resolvedIflow.trackedObject();
            // Throwing here aborts the whole call, and graphs already built for earlier iFlows are
            // discarded rather than returned in part.
            if (!trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
                throw new IllegalArgumentException("Not valid iflow: " + trackedObject.getId());
            }

            IflowDependencyGraph dependencyGraph = buildDependencyGraph(resolvedIflow, batchMode);
            dependencies.add(dependencyGraph);
        }
        return dependencies;
    }

    /**
     * Build dependency graph for a resolved iflow.
     * Parents entry always has type = PACKAGE.
     *
     * @param resolvedIflow resolved iflow
     * @param batchMode     batch mode flag passed to the parent/child searches
     */
    private IflowDependencyGraph buildDependencyGraph(IflowResolutionCapabilityService.ResolvedIflow resolvedIflow, boolean batchMode) {
        TrackedObject trackedObject = resolvedIflow.trackedObject();
        String iflowId = trackedObject.getId();

        // Only the latest, non-deleted versions are returned. Parents are limited to PACKAGE and
        // children to ALL_CHILD_CPI_TYPES. Both searches use the iFlow id, so their order does not
        // matter.
        List<TrackedObjectShortInfo> parentTrackedObjects = trackedObjectSearchService.getLatestNotDeletedParentObjectsByChildIdAndObjectTypes(iflowId, ALL_PARENT_CPI_TYPES, batchMode);
        List<TrackedObjectShortInfo> childTrackedObjects = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(iflowId, ALL_CHILD_CPI_TYPES, batchMode);

        List<DependencyNode> parents = new ArrayList<>();
        for (TrackedObjectShortInfo trackedObjectShortInfo : parentTrackedObjects) {
            parents.add(mapToNode(trackedObjectShortInfo));
        }

        List<DependencyNode> children = new ArrayList<>();
        for (TrackedObjectShortInfo root : childTrackedObjects) {
            children.add(mapToNode(root));
        }

        // Chains are always empty here; only direct parents and children are filled in.
        return IflowDependencyGraph.builder()
                .iflowId(iflowId)
                .iflowName(trackedObject.getDisplayedName() != null ? trackedObject.getDisplayedName() : trackedObject.getName())
                .agentId(trackedObject.getAgentId())
                .agentSystemName(resolvedIflow.agentSystemName())
                .parents(parents)
                .children(children)
                .chains(List.of())
                .build();
    }

    /**
     * Maps one related object to a node. The type is stored as the enum constant name, or null
     * when the object has no type.
     */
    private DependencyNode mapToNode(TrackedObjectShortInfo trackedObjectShortInfo) {
        return DependencyNode.builder()
                .id(trackedObjectShortInfo.getId())
                .name(trackedObjectShortInfo.getDisplayedName() != null ? trackedObjectShortInfo.getDisplayedName() : trackedObjectShortInfo.getName())
                .type(trackedObjectShortInfo.getTrackedObjectType() != null ? trackedObjectShortInfo.getTrackedObjectType().name() : null)
                .agentId(trackedObjectShortInfo.getAgentId())
                .build();
    }
}
