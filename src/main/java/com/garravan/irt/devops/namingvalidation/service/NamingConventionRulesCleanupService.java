/*
 * Deletes everything a naming-rules upload left behind for one agent: the stored rules record, the
 * tags named after its rules, and the agent's no-naming-validation tag. The tag names are rebuilt
 * from the stored CSV text, the tag ids are looked up in the organization, and the tag-to-group
 * links are deleted before the tags themselves. Only the rules record is deleted by agent id.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowConverter;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes an agent's stored rules, their tags (including the no-naming-validation tag) and the
 * tag links to objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NamingConventionRulesCleanupService {

    private final NamingConventionRulesDao namingConventionRulesDao;
    private final TagDao tagDao;
    private final AgentSearchService agentSearchService;

    /**
     * Non-batch entry point that runs the whole cleanup in one transaction. Calling
     * cleanupNamingConventionRules directly gets only the caller's transaction, because that
     * method carries no annotation of its own.
     */
    @Transactional
    public void cleanupNamingConventionRulesOperation(String agentId, String organizationId) {
        cleanupNamingConventionRules(agentId, organizationId, false);
    }

    /**
     * Does nothing more than look up the agent when no rules are stored.
     */
    public void cleanupNamingConventionRules(String agentId, String organizationId, boolean batchMode) {
        // The agent is needed only for its system id, which the no-validation tag name is built
        // from; a null lookup result ends the call with an exception before anything is deleted.
        Agent agent = Optional
            .ofNullable(agentSearchService.getById(agentId, organizationId, batchMode))
            .orElseThrow(() -> new NamingConventionRulesException("AgentId is missing."));
        NamingConventionRules namingConventionRules = namingConventionRulesDao.getByAgentId(agentId, batchMode);
        if (namingConventionRules == null) {
            return;
        }
        Set<String> tagNames = new HashSet<>();
        // The set removes duplicates, because several CSV rows may share one name and so one tag.
        NamingConventionRuleCsvRowConverter.convertCsvStringToObjectForDisplay(namingConventionRules.getRulesCsv())
            .stream().map(NamingConventionRuleCsvRow::getName).forEach(tagNames::add);
        // Same name form that NamingConventionRulesLinkService uses when it creates the tag for
        // unmatched objects, so that tag is found and removed here too.
        tagNames.add(agent.getSystemId() + NamingConventionRulesLinkService.NO_NAMING_VALIDATION_TAG_SUFFIX);
        List<String> tagIds = tagDao.selectByNamesAndOrganizationId(tagNames, organizationId, batchMode)
            .stream().map(Tag::getId).collect(Collectors.toList());
        // When no tag of these names exists, both tag deletes are skipped.
        if (!tagIds.isEmpty()) {
            // Links are removed first so no link is left pointing at a deleted tag.
            tagDao.deleteTagToTrackedObjectGroupLinksByTagIds(tagIds, batchMode);
            tagDao.deleteByIds(tagIds, batchMode);
        }
        // Runs even when no tags were found, so the rules record is always removed once it exists.
        namingConventionRulesDao.deleteByAgentId(agentId, batchMode);
        log.debug("Naming convention rules of agent {} were removed with {} tags", agentId, tagIds.size());
    }
}
