/*
 * Decides, per tracked object, whether a tagging rule's tag belongs on the object's group, and
 * writes or removes the tag-to-group link to match. evaluateTrackedObjectWithTaggingRules checks
 * one object against many rules, while applyTaggingRule checks one rule against all matching
 * objects page by page. Both go through applyRule. It evaluates the condition with the rule's
 * evaluator type, compares the result with the group's current links and changes only what
 * differs. Failures for a single object are logged and skipped.
 */
package com.garravan.irt.changetracking.taggingrule;

import com.garravan.commons.fileevaluator.Evaluator;
import com.garravan.commons.fileevaluator.EvaluatorFactory;
import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleFilter;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Applies tagging rules to tracked objects: when the rule's condition matches the payload of the
 * latest version, the rule's tag is linked to the object's group; when it no longer matches, the
 * link is removed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingService {

    /**
     * Page size for applyTaggingRule; also used to compute the page count and each page's skip
     * offset.
     */
    private static final int COUNT_OF_OBJECTS_PER_PAGE = 1000;

    private final TagDao tagDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Evaluates one (just synchronized) object against every rule that covers its type, agent and
     * scope. A failing evaluation is logged and does not stop the synchronization.
     */
    public void evaluateTrackedObjectWithTaggingRules(TrackedObject trackedObject, List<TaggingRule> taggingRules, boolean batchMode) {
        // A null object or an empty rule list means there is nothing to do, and nothing is loaded.
        if (trackedObject == null || CollectionUtils.isEmpty(taggingRules)) {
            return;
        }
        // Loaded on the first applicable rule and reused for the rest. A null result is loaded
        // again for each later applicable rule, because the check is for null.
        byte[] payload = null;
        for (TaggingRule taggingRule : taggingRules) {
            // Rules for another object type, another agent or outside the scope criteria are
            // skipped before any payload is loaded, so they leave existing links untouched.
            if (!isRuleApplicable(taggingRule, trackedObject)) {
                continue;
            }
            try {
                if (payload == null) {
                    payload = loadPayload(trackedObject);
                }
                // A null payload still reaches applyRule, where it counts as no match and detaches
                // the rule's tag if it is linked.
                applyRule(taggingRule, trackedObject, payload, batchMode);
            } catch (Exception ex) {
                log.warn("Tagging rule {} couldn't be evaluated for {} {}: {}", taggingRule.getName(), trackedObject.getObjectType(), trackedObject.getName(), ex.getMessage());
            }
        }
    }

    /**
     * Applies the rule to every live actual version of its object type on its agents, page by page.
     * Returns the number of objects the rule's tag is linked to afterwards.
     */
    public int applyTaggingRule(TaggingRule taggingRule, boolean batchMode) {
        // The rule's agents must already be set. A rule with none tags nothing and returns 0
        // without touching existing links.
        List<String> agentIds = taggingRule.getAgents().stream().map(AbstractEntity::getId).toList();
        if (agentIds.isEmpty()) {
            return 0;
        }
        TrackedObjectPagePaginationSearchCriteria criteria = TrackedObjectPagePaginationSearchCriteria
            .builder(taggingRule.getOrganizationId())
            .useAliveActualVersion()
            .agentIds(agentIds)
            .trackedObjectTypes(Collections.singletonList(taggingRule.getObjectType()))
            .countOfObjectsOnPage(COUNT_OF_OBJECTS_PER_PAGE)
            .build();
        // The total is counted once before paging. For 2500 objects, the ceiling division gives
        // (2500 + 999) / 1000 = 3 pages.
        int totalCount = trackedObjectDao.getCountOfObjects(criteria, batchMode);
        int countOfPages = (totalCount + COUNT_OF_OBJECTS_PER_PAGE - 1) / COUNT_OF_OBJECTS_PER_PAGE;
        int countOfTaggedObjects = 0;
        for (int page = 0; page < countOfPages; page++) {
            // Offset of the page: page 0 skips 0 objects and page 2 skips 2000.
            criteria.setCountOfSkippedObjects(page * COUNT_OF_OBJECTS_PER_PAGE);
            // Scope filtering happens after paging, so a page may yield fewer than 1000 objects to
            // evaluate.
            List<TrackedObject> trackedObjects = TaggingRuleFilter.filterTrackedObjectsByCriteria(
                trackedObjectDao.getObjectsOnPage(criteria, batchMode),
                taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria(),
                taggingRule.getObjectType(),
                taggingRule.getEvaluatorType()
            );
            for (TrackedObject trackedObject : trackedObjects) {
                try {
                    // Unlike the single-object path, the payload is loaded separately for each
                    // object.
                    if (applyRule(taggingRule, trackedObject, loadPayload(trackedObject), batchMode)) {
                        countOfTaggedObjects++;
                    }
                } catch (Exception ex) {
                    log.warn("Tagging rule {} couldn't be evaluated for {} {}: {}", taggingRule.getName(), trackedObject.getObjectType(), trackedObject.getName(), ex.getMessage());
                }
            }
        }
        // Counts objects that match after evaluation, whether the link was new or already there;
        // objects whose evaluation threw are not counted.
        return countOfTaggedObjects;
    }

    private boolean isRuleApplicable(TaggingRule taggingRule, TrackedObject trackedObject) {
        // Compares the type values by reference; a different type rules the object out at once.
        if (taggingRule.getObjectType() != trackedObject.getObjectType()) {
            return false;
        }
        boolean agentCovered = taggingRule.getAgents().stream().anyMatch(agent -> agent.getId().equals(trackedObject.getAgentId()));
        if (!agentCovered) {
            return false;
        }
        // Reuses the batch scope filter on a one-element list: the object applies when it survives
        // the filter.
        return !TaggingRuleFilter.filterTrackedObjectsByCriteria(
            Collections.singletonList(trackedObject),
            taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria(),
            taggingRule.getObjectType(),
            taggingRule.getEvaluatorType()
        ).isEmpty();
    }

    /**
     * Returns whether the tag is linked to the object's group after the evaluation.
     */
    private boolean applyRule(TaggingRule taggingRule, TrackedObject trackedObject, byte[] payload, boolean batchMode) throws IOException {
        // A missing payload never matches, so it leads to the tag being detached.
        boolean matches = payload != null && evaluate(taggingRule, payload);
        // Reads all tag links of the object's group to learn whether this rule's tag is already
        // linked.
        Set<String> linkedTagIds = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(Collections.singletonList(trackedObject.getGroupId()), batchMode)
            .stream()
            .map(TagToTrackedObjectGroupLink::getTagId)
            .collect(Collectors.toSet());
        boolean linked = linkedTagIds.contains(taggingRule.getTagId());
        // Writes only on a change of state; matching and already linked, or not matching and not
        // linked, leave the links as they are.
        if (matches && !linked) {
            tagDao.insertTagToTrackedObjectGroupLink(taggingRule.getTagId(), trackedObject.getGroupId(), batchMode);
            log.debug("Tag {} is attached to {} {} by tagging rule {}", taggingRule.getTagId(), trackedObject.getObjectType(), trackedObject.getName(), taggingRule.getName());
        } else if (!matches && linked) {
            tagDao.deleteTagToTrackedObjectGroupLink(taggingRule.getTagId(), trackedObject.getGroupId(), batchMode);
            log.debug("Tag {} is detached from {} {} by tagging rule {}", taggingRule.getTagId(), trackedObject.getObjectType(), trackedObject.getName(), taggingRule.getName());
        }
        // Returns matches, which equals the linked state after the writes above.
        return matches;
    }

    /**
     * With applyConditionToInternalPayload the condition is checked against every file of a zip
     * payload (for example the iFlow model inside an iFlow archive) and matches if one file does.
     */
    private boolean evaluate(TaggingRule taggingRule, byte[] payload) throws IOException {
        // The evaluator is created from the rule's evaluator type on each call.
        Evaluator evaluator = EvaluatorFactory.createEvaluatorFactoryAccordingToConditionType(taggingRule.getEvaluatorType());
        // Without the flag, or when the payload lacks the ZIP local file header signature, the
        // whole payload is evaluated as one document.
        if (taggingRule.isApplyConditionToInternalPayload() && isZip(payload)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(payload))) {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // Directory entries carry no content and are skipped.
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    // readAllBytes on the ZipInputStream reads only the current entry's data.
                    byte[] entryPayload = zipInputStream.readAllBytes();
                    // The first matching file ends the search. A file the evaluator can't handle
                    // counts as no match instead of failing the whole archive.
                    if (evaluateSafely(evaluator, taggingRule.getCondition(), entryPayload)) {
                        return true;
                    }
                }
            }
            // An archive in which no file matches, or which has no file entries, does not match.
            return false;
        }
        // Errors from a plain evaluation propagate to the caller's catch, which logs them.
        return evaluator.eval(taggingRule.getCondition(), payload);
    }

    private static boolean evaluateSafely(Evaluator evaluator, String condition, byte[] payload) {
        try {
            return evaluator.eval(condition, payload);
        } catch (Exception ex) {
            // files that are not parseable for the evaluator (e.g. non-XML files for XPath) just don't match
            return false;
        }
    }

    private static boolean isZip(byte[] payload) {
        // Checks the four-byte ZIP local file header signature at the start; payloads shorter than
        // four bytes are never treated as ZIP.
        return payload.length > 3 && payload[0] == 'P' && payload[1] == 'K' && payload[2] == 3 && payload[3] == 4;
    }

    private byte[] loadPayload(TrackedObject trackedObject) {
        // An entry that already holds its payload is used directly, decompressed, without a store
        // read.
        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        if (payloadEntry != null && payloadEntry.getPayload() != null) {
            return payloadEntry.getDecompressedPayload();
        }
        // Otherwise the id comes from payloadId, falling back to the entry's own id.
        String payloadId = trackedObject.getPayloadId() != null
            ? trackedObject.getPayloadId()
            : payloadEntry != null ? payloadEntry.getId() : null;
        if (payloadId == null) {
            // No id means no payload, which applyRule treats as no match.
            return null;
        }
        // The store read is scoped to the object's organization; a missing entry also yields null.
        BlobStoreEntry storedEntry = blobStoreEntryDao.getDecompressedEntry(payloadId, trackedObject.getOrganizationId());
        return storedEntry != null ? storedEntry.getPayload() : null;
    }
}
