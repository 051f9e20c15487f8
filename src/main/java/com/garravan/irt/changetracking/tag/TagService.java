/*
 * Manages an organization's tags and their many-to-many links to tracked object groups on top of
 * TagDao, TaggingRuleDao and TrackedObjectDao. Every tag lookup loads the organization's full tag
 * list and filters it in memory, so a tag id of another organization is reported as not found.
 * Attach and detach first validate the tag ids through getTags. They then turn either explicit
 * group ids or a tracked object search into a set of group ids, and finally insert or delete one
 * link per tag and group pair. Deleting tags removes their tagging rules when forced, then their
 * group links, then the tags.
 */
package com.garravan.irt.changetracking.tag;

import com.garravan.irt.changetracking.tag.dto.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.changetracking.tag.dto.CreateTagRequest;
import com.garravan.irt.changetracking.tag.dto.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.changetracking.tag.dto.TagSearchRequest;
import com.garravan.irt.changetracking.tag.dto.UpdateTagRequest;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TagServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tags of an organization and their links to tracked object groups. Technical tags are created by
 * the application (composite landscapes, naming conventions); users manage the others.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TagService implements TagServiceFacade {

    private final TagDao tagDao;
    private final TaggingRuleDao taggingRuleDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Technical and non-technical tags are included per the request flags. With
     * initTagsRelatedToTaggingRules, the tags used by tagging rules of the given agents are added
     * whatever their kind.
     */
    public List<Tag> selectTags(TagSearchRequest tagSearchRequest, String organizationId, boolean batchMode) {
        // Every tag of the organization is loaded once, and the request flags are applied to it in
        // memory below.
        List<Tag> allTags = tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode);
        // Stays empty unless rule tags are requested, so the third filter condition below can
        // never match in that case.
        Set<String> tagIdsOfTaggingRules = Collections.emptySet();
        if (tagSearchRequest.isInitTagsRelatedToTaggingRules()) {
            Set<String> agentIds = tagSearchRequest.getAgentIdsOfTaggingRules();
            // A rule qualifies when no agent ids are given or when at least one of its agents is
            // among them, which costs one DAO call per rule. Example: agents {a1}, rule R1 on {a1,
            // a2} and rule R2 on {a3} yield only R1's tag id.
            tagIdsOfTaggingRules = taggingRuleDao.getByOrganizationId(organizationId, batchMode).stream()
                .filter(taggingRule -> CollectionUtils.isEmpty(agentIds)
                    || taggingRuleDao.getAgentIdsByTaggingRuleId(taggingRule.getId(), batchMode).stream().anyMatch(agentIds::contains))
                .map(TaggingRule::getTagId)
                .collect(Collectors.toSet());
        }
        // Copied into an effectively final variable so the lambda below can capture it.
        Set<String> finalTagIdsOfTaggingRules = tagIdsOfTaggingRules;
        // A tag passes if either kind flag covers it or a qualifying rule uses it, so rule tags
        // are returned even when both flags are false.
        return allTags.stream()
            .filter(tag -> (tag.isTechnical() && tagSearchRequest.isAllTechnicalIncluded())
                || (!tag.isTechnical() && tagSearchRequest.isAllNonTechnicalIncluded())
                || finalTagIdsOfTaggingRules.contains(tag.getId()))
            .collect(Collectors.toList());
    }

    @Transactional
    public Tag createTag(CreateTagRequest createTagRequest, String currentUserName, String organizationId, boolean batchMode) {
        log.debug("#createTag: {}, user={}, organizationId={}", createTagRequest, currentUserName, organizationId);
        // The name is trimmed before the blank check and before it is stored, so "  x " is saved
        // as "x" and checked against other names as "x".
        String name = StringUtils.trim(createTagRequest.getName());
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Tag name must be defined");
        }
        // Passing no own id makes any existing tag with this name count as a clash.
        requireNameIsFree(name, null, organizationId, batchMode);
        Tag tag = new Tag();
        tag.setId(UUID.randomUUID().toString());
        tag.setOrganizationId(organizationId);
        tag.setName(name);
        tag.setDescription(createTagRequest.getDescription());
        // Tags created here are always non-technical.
        tag.setTechnical(false);
        tagDao.insert(tag, batchMode);
        return tag;
    }

    @Transactional
    public Tag updateTag(UpdateTagRequest updateTagRequest, String organizationId, String currentUserName) {
        log.debug("#updateTag: {}, user={}, organizationId={}", updateTagRequest, currentUserName, organizationId);
        // Unlike the other public methods, updates always run with batch mode off.
        boolean batchMode = false;
        String name = StringUtils.trim(updateTagRequest.getName());
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Tag name must be defined");
        }
        // Throws when the id does not belong to a tag of this organization.
        Tag tag = getTag(updateTagRequest.getId(), organizationId, batchMode);
        if (tag.isTechnical()) {
            throw new ApplicationException(String.format("Technical tag %s can't be changed", tag.getName()));
        }
        // The tag's own id is excluded, so saving it under its current name passes.
        requireNameIsFree(name, tag.getId(), organizationId, batchMode);
        tag.setName(name);
        tag.setDescription(updateTagRequest.getDescription());
        tagDao.update(tag, batchMode);
        return tag;
    }

    /**
     * Tags used by tagging rules are kept unless forceDeletion is set (the rules are deleted with
     * them then). Technical tags can be deleted only by admins and landscape managers, the other
     * tags only by admins and managers.
     */
    @Transactional
    public void deleteTags(List<String> tagIds, String organizationId, AuthorizedUser currentUser, boolean batchMode, boolean forceDeletion) {
        log.debug("#deleteTags: {}, organizationId={}, user={}", tagIds, organizationId, currentUser != null ? currentUser.getName() : null);
        // A null or empty list is a no-op: no role checks and no DAO calls.
        if (CollectionUtils.isEmpty(tagIds)) {
            return;
        }
        // Loaded once up front, so each requested id is checked without another query.
        Map<String, Tag> idToTag = tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode).stream()
            .collect(Collectors.toMap(Tag::getId, tag -> tag));
        // Roles are read through AuthorizationUtils; the currentUser argument is only used in the
        // log line above.
        boolean admin = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin");
        boolean manager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager");
        boolean landscapeManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager");
        // All rules of the organization are loaded once and matched to each tag in memory.
        List<TaggingRule> taggingRules = taggingRuleDao.getByOrganizationId(organizationId, batchMode);
        for (String tagId : tagIds) {
            Tag tag = idToTag.get(tagId);
            if (tag == null) {
                throw new ApplicationException(String.format("Tag with id %s is not found", tagId));
            }
            // Checks run per tag in list order, so the first unknown, forbidden or rule-bound tag
            // stops the loop. By then, rules of earlier tags in the list may already have been
            // deleted within this transaction.
            if (tag.isTechnical() && !(admin || landscapeManager)) {
                throw new ApplicationException(String.format("You are not allowed to delete technical tag %s", tag.getName()));
            }
            if (!tag.isTechnical() && !(admin || manager)) {
                throw new ApplicationException(String.format("You are not allowed to delete tag %s", tag.getName()));
            }
            List<TaggingRule> rulesOfTag = taggingRules.stream().filter(rule -> tagId.equals(rule.getTagId())).toList();
            // Without forceDeletion, a tag still referenced by a rule blocks the whole call, and
            // the message names every such rule.
            if (!rulesOfTag.isEmpty() && !forceDeletion) {
                throw new ApplicationException(String.format("Tag %s is used by tagging rules: %s", tag.getName(),
                    rulesOfTag.stream().map(TaggingRule::getName).collect(Collectors.joining(", "))));
            }
            // The agent links of each rule are deleted before the rule itself.
            rulesOfTag.forEach(rule -> {
                taggingRuleDao.deleteTaggingRuleToAgentLinksByTaggingRuleId(rule.getId(), batchMode);
                taggingRuleDao.deleteById(rule.getId(), batchMode);
            });
        }
        // Group links of all requested ids are removed in one call, only after every id passed the
        // checks above, and before the tags themselves.
        tagDao.deleteTagToTrackedObjectGroupLinksByTagIds(tagIds, batchMode);
        tagDao.deleteByIds(tagIds, batchMode);
    }

    @Transactional
    public int attachTagsToTrackedObjectGroups(AttachTagsToTrackedObjectGroupsRequest request, String organizationId, boolean batchMode, boolean allowTechnicalTags) {
        log.debug("#attachTagsToTrackedObjectGroups: {}, organizationId={}", request, organizationId);
        // Fails before any group is resolved if a tag is unknown, or if a tag is technical and
        // technical tags are not allowed.
        List<Tag> tags = getTags(request.getTagIds(), organizationId, allowTechnicalTags, batchMode);
        Set<String> groupIds = resolveGroupIds(request.getTrackedObjectGroupIds(), request.getCttObjectSearchRequest(), request.getAgentId(), organizationId, batchMode);
        // Returns the number of links actually inserted, not the tag count times the group count.
        return insertMissingLinks(tags.stream().map(Tag::getId).toList(), groupIds, batchMode);
    }

    @Override
    @Transactional
    public void addLinksBetweenTagsAndTrackedObjectGroups(List<String> tagIds, List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        log.debug("#addLinksBetweenTagsAndTrackedObjectGroups: tagIds={}, trackedObjectGroupIds={}, organizationId={}", tagIds, trackedObjectGroupIds, organizationId);
        // Unlike attachTagsToTrackedObjectGroups, this method neither looks up the tag ids nor
        // checks them for technical tags. The LinkedHashSet drops repeated group ids while keeping
        // their order.
        insertMissingLinks(tagIds, new LinkedHashSet<>(trackedObjectGroupIds), batchMode);
    }

    /**
     * Links every tag to every group unless the link exists already; returns the count of new links.
     */
    private int insertMissingLinks(List<String> tagIds, Set<String> groupIds, boolean batchMode) {
        // Existing links of all target groups are fetched once, and a tag and group pair is
        // skipped when a link with both ids is among them. Example: tags T1 and T2, groups G1, G2
        // and G3, and an existing T1–G2 link give 5 inserts and a result of 5.
        Set<TagToTrackedObjectGroupLink> existingLinks = new java.util.HashSet<>(
            tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(new ArrayList<>(groupIds), batchMode));
        int countOfNewLinks = 0;
        for (String tagId : tagIds) {
            for (String groupId : groupIds) {
                // A linear scan of the loaded links is made for each pair.
                boolean exists = existingLinks.stream().anyMatch(link -> tagId.equals(link.getTagId()) && groupId.equals(link.getGroupId()));
                if (!exists) {
                    tagDao.insertTagToTrackedObjectGroupLink(tagId, groupId, batchMode);
                    countOfNewLinks++;
                }
            }
        }
        return countOfNewLinks;
    }

    @Transactional
    public void detachTagsFromTrackedObjectGroups(DetachTagsFromTrackedObjectGroupsRequest request, String organizationId, boolean batchMode, boolean allowTechnicalTags) {
        log.debug("#detachTagsFromTrackedObjectGroups: {}, organizationId={}", request, organizationId);
        List<Tag> tags = getTags(request.getTagIds(), organizationId, allowTechnicalTags, batchMode);
        Set<String> groupIds = resolveGroupIds(request.getTrackedObjectGroupIds(), request.getCttObjectSearchRequest(), request.getAgentId(), organizationId, batchMode);
        // Deletes every tag and group pair without checking that the link exists, and reports no
        // count.
        for (Tag tag : tags) {
            for (String groupId : groupIds) {
                tagDao.deleteTagToTrackedObjectGroupLink(tag.getId(), groupId, batchMode);
            }
        }
    }

    private List<Tag> getTags(List<String> tagIds, String organizationId, boolean allowTechnicalTags, boolean batchMode) {
        // Null or empty tag ids are rejected, so attach and detach always need at least one tag.
        if (CollectionUtils.isEmpty(tagIds)) {
            throw new IllegalArgumentException("At least one tag must be selected");
        }
        List<Tag> tags = new ArrayList<>();
        for (String tagId : tagIds) {
            // Each id reloads the organization's tags through getTag; the returned list keeps the
            // request order.
            Tag tag = getTag(tagId, organizationId, batchMode);
            // Technical tags are refused unless the caller passes allowTechnicalTags.
            if (tag.isTechnical() && !allowTechnicalTags) {
                throw new ApplicationException(String.format("Technical tag %s can't be attached or detached manually", tag.getName()));
            }
            tags.add(tag);
        }
        return tags;
    }

    /**
     * The group ids given explicitly, or else the groups of the last versions that the search
     * request selects on its agents (or on the single agent of the request).
     */
    private Set<String> resolveGroupIds(List<String> trackedObjectGroupIds, CttObjectSearchRequest cttObjectSearchRequest,
                                        String agentId, String organizationId, boolean batchMode) {
        Set<String> groupIds = new LinkedHashSet<>();
        // Explicit group ids take precedence, and the search request is then ignored entirely.
        if (CollectionUtils.isNotEmpty(trackedObjectGroupIds)) {
            groupIds.addAll(trackedObjectGroupIds);
            return groupIds;
        }
        if (cttObjectSearchRequest == null) {
            throw new IllegalArgumentException("Tracked object groups or a search request must be defined");
        }
        // The search request's agent ids are used first; otherwise the single agentId argument is
        // used.
        List<String> agentIds = CollectionUtils.isNotEmpty(cttObjectSearchRequest.getAgentIds())
            ? cttObjectSearchRequest.getAgentIds()
            : agentId != null ? Collections.singletonList(agentId) : Collections.emptyList();
        if (agentIds.isEmpty()) {
            throw new IllegalArgumentException("At least one agent must be defined in the search request");
        }
        for (String searchAgentId : agentIds) {
            // For each agent, only the last objects are searched, narrowed by the request's
            // tracked object filter when one is given.
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setAgentId(searchAgentId);
            criteria.setIsLastObjects(true);
            if (cttObjectSearchRequest.getTrackedObjectsRequest() != null) {
                criteria.setTrackedObjectFilter(cttObjectSearchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId));
            }
            // Group ids of all agents collect into one LinkedHashSet, so a group found twice is
            // linked once, in first-found order.
            trackedObjectDao.searchByCriteria(criteria, batchMode).stream()
                .map(TrackedObject::getGroupId)
                .forEach(groupIds::add);
        }
        return groupIds;
    }

    private Tag getTag(String tagId, String organizationId, boolean batchMode) {
        // Filters the organization's full tag list rather than looking up by id, so ids of other
        // organizations are reported as not found.
        return tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode).stream()
            .filter(tag -> tag.getId().equals(tagId))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Tag with id %s is not found", tagId)));
    }

    private void requireNameIsFree(String name, String ownId, String organizationId, boolean batchMode) {
        // A name counts as taken when the DAO returns a tag with that name whose id differs from
        // ownId; with ownId null, every returned tag counts.
        boolean nameTaken = tagDao.selectByNamesAndOrganizationId(Collections.singleton(name), organizationId, batchMode).stream()
            .anyMatch(tag -> !tag.getId().equals(ownId));
        if (nameTaken) {
            throw new ApplicationException(String.format("Tag with name %s already exists", name));
        }
    }
}
