/*
 * Manages the tagging rules of one organization and the data they depend on. Creating and editing
 * validate the request, resolve or create the tag by name, and look up the selected agents. They
 * then write the rule row and rewrite its rule-to-agent links. Readers load the organization's
 * rules and attach agents to them from a single lookup of all the organization's agents. Every
 * method takes organizationId and passes batchMode to each DAO call. Create and edit set the
 * outdated flag, and within this class only markTaggingRuleAsApplied clears it.
 */
package com.garravan.irt.changetracking.taggingrule;

import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleComparator;
import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleValidator;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Create, edit, delete and read tagging rules of an organization. A rule refers to its tag by id;
 * the tag is looked up (or created) by the name given in the request.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingRuleManagementService {

    private final TaggingRuleDao taggingRuleDao;
    private final TagDao tagDao;
    private final AgentDao agentDao;
    private final TaggingRuleValidator taggingRuleValidator;

    public List<TaggingRule> getAllTaggingRulesWithInitializedAgents(String organizationId, boolean batchMode) {
        log.debug("#getAllTaggingRulesWithInitializedAgents: organizationId={}", organizationId);
        // initializeAgents then sets each rule's agents from its stored agent links, replacing
        // whatever the rule held.
        List<TaggingRule> taggingRules = taggingRuleDao.getByOrganizationId(organizationId, batchMode);
        initializeAgents(taggingRules, organizationId, batchMode);
        return taggingRules;
    }

    public List<TaggingRule> getTaggingRulesWithInitializedAgents(List<String> taggingRuleIds, String organizationId, boolean batchMode) {
        // Loads every rule of the organization and keeps those whose id is in taggingRuleIds. Ids
        // that match no rule are dropped silently, whereas getTaggingRuleWithInitializedAgents
        // throws for them. A repeated id still yields the rule only once.
        List<TaggingRule> taggingRules = taggingRuleDao.getByOrganizationId(organizationId, batchMode).stream()
            .filter(taggingRule -> taggingRuleIds.contains(taggingRule.getId()))
            .collect(Collectors.toList());
        initializeAgents(taggingRules, organizationId, batchMode);
        return taggingRules;
    }

    /**
     * The rules that cover the agent, used to tag objects while they are synchronized.
     */
    public List<TaggingRule> getTaggingRulesOfAgent(String agentId, String organizationId, boolean batchMode) {
        // Each call reloads all rules of the organization and their agent links, then keeps a rule
        // when one of its agents has agentId. A link to an agent no longer in the organization
        // never matches, because initializeAgents drops that agent.
        return getAllTaggingRulesWithInitializedAgents(organizationId, batchMode).stream()
            .filter(taggingRule -> taggingRule.getAgents().stream().anyMatch(agent -> agent.getId().equals(agentId)))
            .collect(Collectors.toList());
    }

    @Transactional
    public TaggingRule createTaggingRule(TaggingRuleRequest taggingRuleRequest, String currentUserTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#createTaggingRule: taggingRuleRequest={}, organizationId={}", taggingRuleRequest, organizationId);
        // Validation runs before anything is written, so an invalid request creates neither a tag
        // nor a rule.
        taggingRuleValidator.validateTaggingRuleRequest(taggingRuleRequest);
        TaggingRule taggingRule = new TaggingRule();
        taggingRule.setId(UUID.randomUUID().toString());
        taggingRule.setOrganizationId(organizationId);
        taggingRule.setCreationDate(new Date());
        taggingRule.setCreatedBy(currentUserTechnicalId);
        // a new rule hasn't been applied to existing objects yet
        taggingRule.setOutdated(true);
        // fillTaggingRule must run before the insert. It sets the tag id and the agent list that
        // insertAgentLinks reads afterwards, and it may insert a new tag first.
        fillTaggingRule(taggingRule, taggingRuleRequest, organizationId, batchMode);
        taggingRuleDao.insert(taggingRule, batchMode);
        insertAgentLinks(taggingRule, batchMode);
        return taggingRule;
    }

    /**
     * A change of anything that decides which objects match marks the rule outdated, so it is
     * applied again by the next tagging process.
     */
    @Transactional
    public TaggingRule editTaggingRule(TaggingRuleRequest taggingRuleRequest, String currentUserTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#editTaggingRule: taggingRuleRequest={}, organizationId={}, user={}", taggingRuleRequest, organizationId, currentUserTechnicalId);
        taggingRuleValidator.validateTaggingRuleRequest(taggingRuleRequest);
        // Throws ApplicationException when no rule with the request id exists in this
        // organization. The old rule supplies the id, creation date and creator, which the request
        // can't change.
        TaggingRule oldTaggingRule = getTaggingRuleWithInitializedAgents(taggingRuleRequest.getId(), organizationId, batchMode);

        // A fresh object is filled rather than the loaded one, so fields set neither here nor in
        // fillTaggingRule are not carried over from the old rule.
        TaggingRule taggingRule = new TaggingRule();
        taggingRule.setId(oldTaggingRule.getId());
        taggingRule.setOrganizationId(organizationId);
        taggingRule.setCreationDate(oldTaggingRule.getCreationDate());
        taggingRule.setCreatedBy(oldTaggingRule.getCreatedBy());
        fillTaggingRule(taggingRule, taggingRuleRequest, organizationId, batchMode);
        // The tag is resolved by name, so a different tagName gives a different tag id. For
        // example, old tag name A with id x and request name B resolves or creates tag y;
        // tagChanged is then true and the rule becomes outdated.
        boolean tagChanged = !taggingRule.getTagId().equals(oldTaggingRule.getTagId());
        // An already outdated rule stays outdated on edit; otherwise the comparator decides for
        // the remaining matching fields.
        taggingRule.setOutdated(oldTaggingRule.isOutdated() || tagChanged
            || TaggingRuleComparator.checkIfUpdatedRuleShouldBeOutDated(taggingRule, oldTaggingRule));
        // Links are deleted and then re-inserted from the agents fillTaggingRule found. The
        // reverse order would delete the new links, and deleting first also drops the links of
        // agents removed from the selection.
        taggingRuleDao.update(taggingRule, batchMode);
        taggingRuleDao.deleteTaggingRuleToAgentLinksByTaggingRuleId(taggingRule.getId(), batchMode);
        insertAgentLinks(taggingRule, batchMode);
        return taggingRule;
    }

    @Transactional
    public void deleteTaggingRule(String taggingRuleId, String organizationId, boolean batchMode) {
        log.debug("#deleteTaggingRule: taggingRuleId={}, organizationId={}", taggingRuleId, organizationId);
        TaggingRule taggingRule = taggingRuleDao.getByIdAndOrganizationId(taggingRuleId, organizationId, batchMode);
        if (taggingRule == null) {
            throw new ApplicationException(String.format("Tagging rule with id %s is not found", taggingRuleId));
        }
        // Links are removed before the rule row, so none remains for a deleted rule id. A missing
        // rule has already raised ApplicationException before anything is deleted.
        taggingRuleDao.deleteTaggingRuleToAgentLinksByTaggingRuleId(taggingRuleId, batchMode);
        taggingRuleDao.deleteById(taggingRuleId, batchMode);
    }

    /**
     * Clears the outdated flag and stores the rule. The additional data is serialized again first,
     * the same step fillTaggingRule takes before every insert or update.
     */
    public void markTaggingRuleAsApplied(TaggingRule taggingRule, boolean batchMode) {
        taggingRule.setOutdated(false);
        taggingRule.serializeAdditionalData();
        taggingRuleDao.update(taggingRule, batchMode);
    }

    public TaggingRule getTaggingRuleWithInitializedAgents(String taggingRuleId, String organizationId, boolean batchMode) {
        TaggingRule taggingRule = taggingRuleDao.getByIdAndOrganizationId(taggingRuleId, organizationId, batchMode);
        if (taggingRule == null) {
            throw new ApplicationException(String.format("Tagging rule with id %s is not found", taggingRuleId));
        }
        initializeAgents(Collections.singletonList(taggingRule), organizationId, batchMode);
        return taggingRule;
    }

    /**
     * Resolves the tag by name and creates it when the organization has none with that name.
     */
    public Tag getOrCreateTag(String tagName, String createdBy, String organizationId, boolean batchMode) {
        // Looks up exactly one name; when several tags come back, the first is used.
        List<Tag> tags = tagDao.selectByNamesAndOrganizationId(Collections.singleton(tagName), organizationId, batchMode);
        if (!tags.isEmpty()) {
            return tags.get(0);
        }
        Tag tag = new Tag();
        tag.setId(UUID.randomUUID().toString());
        tag.setName(tagName);
        tag.setOrganizationId(organizationId);
        // Tags created here are never technical.
        tag.setTechnical(false);
        tagDao.insert(tag, batchMode);
        // createdBy is only logged; the tag itself stores no creator.
        log.debug("Tag {} is created by {}", tagName, createdBy);
        return tag;
    }

    private void fillTaggingRule(TaggingRule taggingRule, TaggingRuleRequest taggingRuleRequest, String organizationId, boolean batchMode) {
        // On edit, taggingRule.getCreatedBy() is the original creator, so the log line in
        // getOrCreateTag names that user rather than the editor.
        Tag tag = getOrCreateTag(taggingRuleRequest.getTagName(), taggingRule.getCreatedBy(), organizationId, batchMode);
        taggingRule.setTagId(tag.getId());
        // Only a null name falls back to the tag name. For example, name null with tagName
        // Critical gives the name Critical, while an empty name is kept as it is.
        taggingRule.setName(taggingRuleRequest.getName() != null ? taggingRuleRequest.getName() : taggingRuleRequest.getTagName());
        taggingRule.setObjectType(taggingRuleRequest.getObjectType());
        taggingRule.setEvaluatorType(taggingRuleRequest.getEvaluatorType());
        taggingRule.setCondition(taggingRuleRequest.getCondition());
        taggingRule.setApplyConditionToInternalPayload(taggingRuleRequest.isApplyConditionToInternalPayload());
        taggingRule.getDeserializedAdditionalData().setObjectScopeCriteria(taggingRuleRequest.getObjectScopeCriteria());
        // Serialized after the scope criteria are set, so the stored form includes them.
        taggingRule.serializeAdditionalData();

        // The search is built from the organization and the requested ids.
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(taggingRuleRequest.getAgentIds());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // Compares the found agents with the distinct requested ids, so duplicates don't fail the
        // check. For example, ids a, a, b count as 2; if b isn't found in the organization, only 1
        // agent comes back and the request fails. A tag newly created earlier in the same call has
        // already been inserted by then.
        if (agents.size() != taggingRuleRequest.getAgentIds().stream().distinct().count()) {
            throw new ApplicationException("Some of the selected agents are not found in the organization");
        }
        // Copied into a new ArrayList so the rule holds its own list.
        taggingRule.setAgents(new ArrayList<>(agents));
    }

    private void insertAgentLinks(TaggingRule taggingRule, boolean batchMode) {
        // One insert per agent; an empty agent list writes no links.
        taggingRule.getAgents().forEach(agent -> taggingRuleDao.insertTaggingRuleToAgentLink(taggingRule.getId(), agent.getId(), batchMode));
    }

    private void initializeAgents(List<TaggingRule> taggingRules, String organizationId, boolean batchMode) {
        // Returning early skips loading all of the organization's agents when there is no rule to
        // fill.
        if (taggingRules.isEmpty()) {
            return;
        }
        // All agents of the organization are loaded once and keyed by id. Collectors.toMap throws
        // IllegalStateException if two agents share an id.
        Map<String, Agent> idToAgent = agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode).stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        for (TaggingRule taggingRule : taggingRules) {
            // One link query per rule. An agent id with no entry in the map, such as an agent
            // outside the organization, is dropped rather than kept as null.
            List<Agent> agents = taggingRuleDao.getAgentIdsByTaggingRuleId(taggingRule.getId(), batchMode).stream()
                .map(idToAgent::get)
                .filter(java.util.Objects::nonNull)
                .collect(Collectors.toList());
            taggingRule.setAgents(agents);
        }
    }
}
