/*
 * Completes tracked objects with their tags and payload, reading through TagDao and
 * BlobStoreEntryDao. initTags works on a batch: it collects the distinct group ids and reads the
 * tag-to-group links for them. It loads the organization's tags only when some link exists, then
 * builds a group-to-tags map from which every object gets its own list. initPayload works on one
 * object and does not depend on initTags.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Fills the parts of tracked objects that are not loaded with them: tags (linked to the object
 * group) and the payload entry.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectModelInitializationService {

    private final TagDao tagDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Replaces the tags of every given object by the tags linked to its group. Objects of a group
     * without tag links get an empty list.
     */
    public void initTags(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        log.debug("#initTags(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode): {}, {}, {}", CollectionUtils.size(trackedObjects), organizationId, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        List<String> groupIds = trackedObjects.stream()
            .map(TrackedObject::getGroupId)
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode);

        // All tags of the organization are read and matched by id instead of one query per tag;
        // when ids repeat, the first tag is kept.
        Map<String, Tag> idToTag = links.isEmpty()
            ? new HashMap<>()
            : tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode).stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));

        Map<String, List<Tag>> groupIdToTags = new HashMap<>();
        for (TagToTrackedObjectGroupLink link : links) {
            Tag tag = idToTag.get(link.getTagId());
            // Links to a tag that the search did not return are dropped, so a group whose only
            // link points to such a tag ends up with an empty list.
            if (tag != null) {
                groupIdToTags.computeIfAbsent(link.getGroupId(), key -> new ArrayList<>()).add(tag);
            }
        }
        for (TrackedObject trackedObject : trackedObjects) {
            // Each object gets a copy, so changing the tags of one object never alters another
            // object of the same group. For example, two objects of group g with tags t1 and t2
            // get two separate lists [t1, t2].
            trackedObject.setTags(new ArrayList<>(groupIdToTags.getOrDefault(trackedObject.getGroupId(), new ArrayList<>())));
        }
    }

    /**
     * Loads the payload entry (as stored, possibly compressed) of the object. Does nothing for a
     * null object or an object without payload.
     */
    public void initPayload(TrackedObject trackedObject, boolean batchMode) {
        if (trackedObject == null || trackedObject.getPayloadId() == null) {
            return;
        }
        trackedObject.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(
            trackedObject.getPayloadId(),
            trackedObject.getOrganizationId(),
            batchMode
        ));
    }
}
