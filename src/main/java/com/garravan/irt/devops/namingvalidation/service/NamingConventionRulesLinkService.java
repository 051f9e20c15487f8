/*
 * Turns a parsed naming-rules upload into stored data and tag links.
 * createNamingConventionRulesWithTags must run first: it creates one technical tag per distinct
 * rule name, writes each tag id back onto its rows, and stores the raw CSV for the agent.
 * tagTrackedObjects then needs those rows, with their tag ids set, to link each object group to
 * the first matching rule's tag and to count matches per tag. Objects that match no rule are
 * linked to a per-agent no-validation tag, which the cleanup service later finds by the shared
 * suffix.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRulesCsvRowsWithCsvFile;
import com.garravan.irt.devops.namingvalidation.dto.NamingConventionRulesResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stores uploaded rules with one tag per rule name and tags the agent's objects by them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NamingConventionRulesLinkService {

    /**
     * Appended to the agent's system id to name the tag for unmatched objects; the cleanup service
     * builds the same name to delete it.
     */
    static final String NO_NAMING_VALIDATION_TAG_SUFFIX = ":no-naming-validation";

    private final TagDao tagDao;
    private final NamingConventionRulesDao namingConventionRulesDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Rows sharing a name share one tag. Returns the rows with their tag ids set.
     */
    public List<NamingConventionRuleCsvRow> createNamingConventionRulesWithTags(String organizationId,
                                                                               String agentId,
                                                                               NamingConventionRulesCsvRowsWithCsvFile rowsWithCsvFile,
                                                                               boolean batchMode) {
        // Maps a rule name to the tag id created for it. For example, rows named A, A, B create
        // two tags, and both A rows get the same id.
        Map<String, String> tagNameToTagId = new HashMap<>();
        for (NamingConventionRuleCsvRow row : rowsWithCsvFile.getNamingConventionRulesCsvRows()) {
            // The tag is created and inserted only the first time a name is seen; later rows reuse
            // its id.
            row.setTagId(tagNameToTagId.computeIfAbsent(row.getName(), name -> createTag(name, organizationId, batchMode).getId()));
        }
        NamingConventionRules namingConventionRules = new NamingConventionRules();
        // A new random id is used on every call, so each upload inserts a new record rather than
        // updating an existing one.
        namingConventionRules.setId(UUID.randomUUID().toString());
        namingConventionRules.setOrganizationId(organizationId);
        namingConventionRules.setAgentId(agentId);
        // The raw CSV is kept so that cleanup can parse it again to find the tag names.
        namingConventionRules.setRulesCsv(rowsWithCsvFile.getCsvFile());
        namingConventionRules.setUpdatedAt(new Date());
        namingConventionRulesDao.insert(namingConventionRules, batchMode);
        // These are the same row objects now carrying tag ids, ready to be passed to
        // tagTrackedObjects.
        return rowsWithCsvFile.getNamingConventionRulesCsvRows();
    }

    /**
     * Each alive object of a supported type gets the tag of the first rule (file order) of its type
     * whose keys its name contains; objects matching no rule get "SYSID:no-naming-validation".
     */
    public NamingConventionRulesResponse tagTrackedObjects(List<NamingConventionRuleCsvRow> rows,
                                                                                                         Set<TrackedObjectType> supportedObjectTypes,
                                                                                                         String organizationId,
                                                                                                         Agent agent,
                                                                                                         boolean batchMode) {
        // Only the alive, actual versions of this agent's objects of the supported types are
        // matched.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agent.getId())
                .objectTypes(new ArrayList<>(supportedObjectTypes))
                .useAliveActualVersion()
                .build(),
            batchMode
        );
        // One entry per tag id, in the order tags first appear among the rows; the name comes from
        // the first row with that id.
        Map<String, NamingConventionRuleTagWithObjectsCount> counts = new LinkedHashMap<>();
        rows.forEach(row -> counts.computeIfAbsent(row.getTagId(), tagId -> NamingConventionRuleTagWithObjectsCount.builder().tagId(tagId).tagName(row.getName()).build()));
        List<TrackedObject> untaggedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // Rows are scanned in list order for each object, so an earlier rule wins over a later
            // one. The row's object type is compared with the enum constant's name.
            NamingConventionRuleCsvRow matchingRow = rows.stream()
                .filter(row -> row.getObjectType().equals(trackedObject.getObjectType().name()) && row.matches(trackedObject.getName()))
                .findFirst().orElse(null);
            if (matchingRow == null) {
                untaggedObjects.add(trackedObject);
                continue;
            }
            // The link is made to the object's group id, not its version id.
            tagDao.insertTagToTrackedObjectGroupLink(matchingRow.getTagId(), trackedObject.getGroupId(), batchMode);
            // Never null as long as every row's tag id was registered above, which holds for rows
            // returned by createNamingConventionRulesWithTags.
            NamingConventionRuleTagWithObjectsCount count = counts.get(matchingRow.getTagId());
            count.setObjectsCount(count.getObjectsCount() + 1);
        }
        // The no-validation tag is created only when some object matched nothing, and a new tag is
        // inserted on each call.
        if (!untaggedObjects.isEmpty()) {
            Tag noValidationTag = createTag(agent.getSystemId() + NO_NAMING_VALIDATION_TAG_SUFFIX, organizationId, batchMode);
            untaggedObjects.forEach(trackedObject -> tagDao.insertTagToTrackedObjectGroupLink(noValidationTag.getId(), trackedObject.getGroupId(), batchMode));
        }
        // Tagged count is the total minus the unmatched ones. For example, 10 objects with 3
        // unmatched give 7 tagged and 3 untagged.
        return NamingConventionRulesResponse.builder()
            .namingConventionRuleTagsWithObjectsCount(new ArrayList<>(counts.values()))
            .taggedObjectsCount(trackedObjects.size() - untaggedObjects.size())
            .untaggedObjectsCount(untaggedObjects.size())
            .build();
    }

    /**
     * Every tag made here is marked technical, gets a random id and is inserted at once, so its id
     * can be linked right away.
     */
    private Tag createTag(String name, String organizationId, boolean batchMode) {
        Tag tag = new Tag();
        tag.setId(UUID.randomUUID().toString());
        tag.setOrganizationId(organizationId);
        tag.setName(name);
        tag.setTechnical(true);
        tagDao.insert(tag, batchMode);
        return tag;
    }
}
