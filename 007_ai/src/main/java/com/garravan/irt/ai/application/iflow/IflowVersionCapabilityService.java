/*
 * Lists the saved versions of a tracked iFlow and builds a structured diff between two of its
 * versions. The five-argument listVersions first resolves the iFlow through the resolution
 * service. When resolution fails, it returns only the status and candidates. When it succeeds, it
 * delegates to the three-argument overload, which loads the tracked object, fetches every object
 * in its group, drops superseded drafts and sorts the rest by revision, newest first.
 * compareVersions loads both objects and requires them to share a group. It then gets a diff
 * report on their simplified payloads and turns the report's paired old and new blocks into
 * DiffParts through convertDiffReport and processDiffBlock.
 */
package com.garravan.irt.ai.application.iflow;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.irt.ai.domain.iflow.DiffPart;
import com.garravan.irt.ai.domain.iflow.IflowDiffResult;
import com.garravan.irt.ai.domain.iflow.IflowResolutionResult;
import com.garravan.irt.ai.domain.iflow.IflowVersionEntry;
import com.garravan.irt.ai.domain.iflow.IflowVersionListResult;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.testing.testcase.result.comparison.TrackedObjectsComparisonService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Domain Capability Service that owns iFlow version listing and version-to-version comparison.
 *
 * Responsibilities:
 *   listVersions(resolvedId, orgId) – retrieve all saved versions for a tracked iFlow
 *   compareVersions(v1, v2, orgId) – produce a structured diff result between two tracked objects
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowVersionCapabilityService {

    private final TrackedObjectSearchService         trackedObjectSearchService;
    private final TrackedObjectsComparisonService    trackedObjectsComparisonService;
    /**
     * Used only by the five-argument listVersions, to turn the given id, name or agent system name
     * into a single tracked object id.
     */
    private final IflowResolutionCapabilityService   resolutionService;

    // -----------------------------------------------------------------
    // List versions
    // -----------------------------------------------------------------

    public IflowVersionListResult listVersions(
            String iflowId,
            String iflowName,
            String agentSystemName,
            String organizationId,
            boolean batchMode) {
        log.debug("#listVersions: iflowId={}, iflowName={}, agentSystemName={}, organizationId={}",
                iflowId, iflowName, agentSystemName, organizationId);

        IflowResolutionResult resolution = resolutionService.resolve(
                iflowId,
                iflowName,
                agentSystemName,
                organizationId
        );

        // Any status other than RESOLVED returns without versions, name or ids, so callers must
        // check resolutionStatus before reading versions.
        if (resolution.getStatus() != IflowResolutionResult.Status.RESOLVED) {
            return IflowVersionListResult.builder()
                    .resolutionStatus(resolution.getStatus())
                    .candidates(resolution.getCandidates())
                    .build();
        }

        // The resolved id goes through the same lookup as a direct call, so a resolved id whose
        // object is missing still raises IllegalArgumentException here.
        IflowVersionListResult resolvedResult = listVersions(
                resolution.getResolvedId(),
                organizationId,
                batchMode
        );

        // The result is rebuilt because the three-argument overload never sets resolutionStatus.
        return IflowVersionListResult.builder()
                .resolutionStatus(IflowResolutionResult.Status.RESOLVED)
                .iflowName(resolvedResult.getIflowName())
                .trackedObjectId(resolvedResult.getTrackedObjectId())
                .groupId(resolvedResult.getGroupId())
                .agentId(resolvedResult.getAgentId())
                .versions(resolvedResult.getVersions())
                .build();
    }

    public IflowVersionListResult listVersions(String iflowId, String organizationId, boolean batchMode) {
        log.debug("#listVersions: iflowId={}, organizationId={}", iflowId, organizationId);

        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(
                iflowId,
                organizationId,
                batchMode
        );

        // A missing object is an error rather than an empty list, so callers never get a result
        // for an unknown id.
        if (trackedObject == null) {
            throw new IllegalArgumentException("iFlow not found: " + iflowId);
        }

        // Use group ID to find all versions
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // All versions of one iFlow share a group id, so searching by the group returns the
        // requested object together with its siblings.
        trackedObjectSearchCriteria.setGroupIds(List.of(trackedObject.getGroupId()));

        List<TrackedObject> allVersions = trackedObjectSearchService.searchByCriteria(
                trackedObjectSearchCriteria,
                false,
                batchMode
        );
        log.debug("#listVersions: allVersions (count)={}", allVersions.size());

        // Keep actual versions, skip drafts that were superseded
        List<IflowVersionEntry> versions = new ArrayList<>();
        for (TrackedObject version : allVersions) {
            // A "Draft" that points to a next version is skipped, while a draft without a next
            // version is kept as the current working copy. For example, a group holding 1.0.0, a
            // Draft with nextVersionId set and a Draft without it yields two entries: 1.0.0 and
            // the last Draft. "Draft".equals also tolerates a null version.
            if ("Draft".equals(version.getVersion()) && version.getNextVersionId() != null) {
                continue; // skip drafts that have a next version
            }

            IflowVersionEntry.IflowVersionEntryBuilder entryBuilder = IflowVersionEntry.builder()
                    .id(version.getId())
                    .version(version.getVersion())
                    .revision(version.getRevision())
                    .displayedName(version.getDisplayedName())
                    .changeBy(version.getChangeBy());
            entryBuilder.lastChangeDate(version.getLastChangeDate());
            versions.add(entryBuilder.build());
        }

        // Sort by revision descending
        versions.sort(Comparator.comparingInt(IflowVersionEntry::getRevision).reversed());
        log.debug("#listVersions: versions after filtering (count)={}", versions.size());

        // Extract iFlow name from the tracked object (use displayedName or name)
        String iflowName = trackedObject.getDisplayedName() != null
                ? trackedObject.getDisplayedName()
                : trackedObject.getName();

        // trackedObjectId is the requested object, which is not necessarily the newest entry in
        // versions.
        return IflowVersionListResult.builder()
                .iflowName(iflowName)
                .trackedObjectId(trackedObject.getId())
                .groupId(trackedObject.getGroupId())
                .agentId(trackedObject.getAgentId())
                .versions(versions)
                .build();
    }

    // -----------------------------------------------------------------
    // Compare versions
    // -----------------------------------------------------------------

    public IflowDiffResult compareVersions(String sourceVersionId, String targetVersionId, String organizationId, boolean batchMode) {
        log.debug("#compareVersions: sourceVersionId={}, targetVersionId={}, organizationId={}",
                sourceVersionId, targetVersionId, organizationId);

        // Both lookups run before either result is checked, so the target is fetched even when the
        // source is missing.
        TrackedObject sourceVersion = trackedObjectSearchService.getObjectByIdAndOrganizationId(
                sourceVersionId,
                organizationId,
                batchMode
        );
        TrackedObject targetVersion = trackedObjectSearchService.getObjectByIdAndOrganizationId(
                targetVersionId,
                organizationId,
                batchMode
        );

        // The source is checked first, so when both ids are unknown the message names the source.
        if (sourceVersion == null) {
            throw new IllegalArgumentException("Source version not found: " + sourceVersionId);
        }
        if (targetVersion == null) {
            throw new IllegalArgumentException("Target version not found: " + targetVersionId);
        }

        // Validate both versions belong to the same iFlow (same groupId)
        if (!sourceVersion.getGroupId().equals(targetVersion.getGroupId())) {
            throw new IllegalArgumentException("Source and target versions belong to different iFlows: "
                    + "sourceGroupId=" + sourceVersion.getGroupId()
                    + ", targetGroupId=" + targetVersion.getGroupId());
        }
        log.debug("#compareVersions: sourceVersion={}, targetVersion={}",
                sourceVersion.getVersion(), targetVersion.getVersion());

        // The name shown in the result comes from the target version, preferring its displayed
        // name over its technical name.
        String iflowName = targetVersion.getDisplayedName() != null
                ? targetVersion.getDisplayedName()
                : targetVersion.getName();

        // Only IOException from the comparison is caught, and it is rethrown as
        // IllegalStateException at the end of this method.
        try {
            // Compare tracked objects with simplified iFlow payload
            // oldTrackedObjectId = source version, newTrackedObjectId = target version
            DiffReport diffReport = trackedObjectsComparisonService.compareSimplifiedIFlowPayloadVersions(
                    sourceVersionId,
                    targetVersionId,
                    false,
                    organizationId
            );

            // The version strings become the labels prefixed to each changed line, for example
            // "[1.0.0]" for source lines and "[Draft]" for target lines.
            List<DiffPart> changedParts = convertDiffReport(diffReport, sourceVersion.getVersion(), targetVersion.getVersion());
            log.debug("#compareVersions: diffExists={}, changedParts (count)={}",
                    diffReport.isDiffExists(), changedParts.size());

            // diffExists is not copied into the result; an unchanged pair is signalled by a single
            // "overall" part with change type "NONE".
            return IflowDiffResult.builder()
                    .sourceVersionId(sourceVersionId)
                    .targetVersionId(targetVersionId)
                    .iflowName(iflowName)
                    .changedParts(changedParts)
                    .build();

        } catch (IOException e) {
            throw new IllegalStateException("Failed to compare iFlow versions: " + e.getMessage(), e);
        }
    }

    /**
     * Converts the line-by-line DiffReport into a list of structured DiffParts.
     */
    private List<DiffPart> convertDiffReport(DiffReport diffReport, String sourceVersion, String targetVersion) {
        // The method never returns an empty list: no diff gives one NONE part, and a diff without
        // usable blocks gives one MODIFIED part further down.
        if (!diffReport.isDiffExists()) {
            return List.of(DiffPart.builder()
                    .partName("overall")
                    .changeType("NONE")
                    .details("No differences detected between the two versions")
                    .build());
        }

        List<DiffPart> parts = new ArrayList<>();
        List<List<DiffLine>> oldDiffs = diffReport.getOldVersionDifferences();
        List<List<DiffLine>> newDiffs = diffReport.getNewVersionDifferences();

        // Old and new blocks are paired by index, and the loop runs over the longer list, with a
        // null list counting as zero. For example, 3 old blocks and 2 new blocks give 3
        // iterations, and index 2 has only an old side.
        int blockCount = Math.max(
                oldDiffs != null ? oldDiffs.size() : 0,
                newDiffs != null ? newDiffs.size() : 0
        );

        for (int i = 0; i < blockCount; i++) {
            StringBuilder details = new StringBuilder();
            String elementName = null;
            boolean hasOldLines = false;
            boolean hasNewLines = false;

            // Source lines are appended before target lines, so a MODIFIED part lists the old
            // lines first.
            String oldElementName = processDiffBlock(oldDiffs, i, sourceVersion, details);
            // details is new for each block, so any content at this point came from the old side.
            hasOldLines = !details.isEmpty();
            if (oldElementName != null) {
                elementName = oldElementName;
            }

            // The length is recorded so that only what the new side appends counts as new lines.
            int lengthBeforeNew = details.length();
            String newElementName = processDiffBlock(newDiffs, i, targetVersion, details);
            hasNewLines = details.length() > lengthBeforeNew;
            // An element name from the old block takes precedence over one from the new block.
            if (elementName == null && newElementName != null) {
                elementName = newElementName;
            }

            String changeType;
            if (hasOldLines && hasNewLines) {
                changeType = "MODIFIED";
            } else if (hasOldLines) {
                changeType = "REMOVED";
            } else if (hasNewLines) {
                changeType = "ADDED";
            } else {
                // A block whose lines all have type NONE or a null type produces no part, even if
                // an element name was found.
                continue;
            }

            // The fallback name uses a 1-based index that still counts skipped blocks, so block
            // i=0 becomes "change_block_1" and numbers can have gaps. Trimming removes the final
            // newline.
            parts.add(DiffPart.builder()
                    .partName(elementName != null ? elementName : "change_block_" + (i + 1))
                    .changeType(changeType)
                    .details(details.toString().trim())
                    .build());
        }

        // Reached when the report says a diff exists but no block contributed a changed line.
        if (parts.isEmpty()) {
            parts.add(DiffPart.builder()
                    .partName("overall")
                    .changeType("MODIFIED")
                    .details("Changes detected but no detailed diff blocks available")
                    .build());
        }

        return parts;
    }

    /**
     * Returns the first non-null element name in the block, which may come from an unchanged line.
     * Each line whose type is non-null and not NONE is appended as "[label] sourceLine" plus a
     * newline, for example "[1.0.1] a=b". A null list or an index past its end appends nothing and
     * returns null.
     */
    private String processDiffBlock(List<List<DiffLine>> diffs, int blockIndex, String versionLabel, StringBuilder details) {
        if (diffs == null || blockIndex >= diffs.size()) {
            return null;
        }

        String elementName = null;
        for (DiffLine line : diffs.get(blockIndex)) {
            if (elementName == null && line.getElementName() != null) {
                elementName = line.getElementName();
            }
            if (line.getDiffType() != null && line.getDiffType() != DiffType.NONE) {
                details.append("[").append(versionLabel).append("] ")
                        .append(line.getSourceLine()).append("\n");
            }
        }
        return elementName;
    }
}
