/*
 * Builds the read-only view of one agent's stored naming convention rules. It parses the stored
 * rules CSV, collects the object types those rules name, and gathers per-tag object counts for
 * those types. When exactly one tag named "<systemId>:no-naming-validation" exists, it also lists
 * the untagged objects and adds their count. Objects that resolve to more than one rule tag are
 * reported as a warning string, not as an error.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.devops.namingvalidation.TrackedObjectShortInfoWithTagNames;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowConverter;
import com.garravan.irt.devops.namingvalidation.dto.ExistingNamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class NamingConventionRulesRetrieverService {

    private final NamingConventionRulesDao namingConventionRulesDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TagDao tagDao;

    private final AgentSearchService agentSearchService;

    /**
     * The agent must resolve for this organization, or NamingConventionRulesException is thrown.
     * The result is existingRules=false when there is no stored record or when the record parses
     * to no rows. Otherwise it carries the rows, tag counts, untagged objects and the optional
     * warning.
     */
    public ExistingNamingConventionRulesResponse getExistingNamingConventionRules(String agentId, String organizationId, boolean batchMode) {

        Agent agent = Optional
                .ofNullable(agentSearchService.getById(agentId, organizationId, batchMode))
                .orElseThrow(() -> new NamingConventionRulesException("AgentId is missing."));

        // Stays empty unless some object is linked to more than one rule tag.
        String nonBlockingValidationWarningRelatedToMultipleTagsPerObject = "";

        // Stays an empty list unless exactly one unmatched-objects tag is found below.
        List<TrackedObjectShortInfo> unTaggedTrackedObjectShortInfos = new ArrayList<>();
        NamingConventionRules namingConventionRules = namingConventionRulesDao.getByAgentId(agentId, batchMode);
        // A null record means the agent has no rules. Only existingRules=false is set on this
        // response.
        if (!Optional.ofNullable(namingConventionRules).isPresent()) {
            return ExistingNamingConventionRulesResponse
                    .builder()
                    .existingRules(false)
                    .build();
        }
        // Stored rows that parse to nothing are treated the same as having no record at all.
        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = NamingConventionRuleCsvRowConverter.convertCsvStringToObjectForDisplay(
                namingConventionRules.getRulesCsv()
        );
        if (namingConventionRulesCsvRows.isEmpty()) {
            return ExistingNamingConventionRulesResponse
                    .builder()
                    .existingRules(false)
                    .build();
        }

        // valueOf throws IllegalArgumentException for an object type string that is not an enum
        // constant name. The set removes duplicates: three rows naming two distinct types yield
        // two types.
        Set<TrackedObjectType> trackedObjectTypes = namingConventionRulesCsvRows
                .stream()
                .map(namingConventionRuleCsvRow -> TrackedObjectType.valueOf(namingConventionRuleCsvRow.getObjectType()))
                .collect(Collectors.toSet());

        // For system id DEV1, the tag name is "DEV1:no-naming-validation".
        String nameOfUnMatchedObjectsTag = agent.getSystemId() + ":no-naming-validation";
        List<Tag> unMatchedObjectsTags = tagDao.searchByCriteria(
                TagSearchCriteria.builder(organizationId).name(nameOfUnMatchedObjectsTag).build(),
                batchMode
        );

        // objectsCount stays unset unless the tag lookup below finds exactly one match.
        NamingConventionRuleTagWithObjectsCount namingConventionRuleTagWithUntaggedObjectsCount = NamingConventionRuleTagWithObjectsCount
                .builder()
                .tagName(nameOfUnMatchedObjectsTag)
                .build();
        // Zero matches or several matches both skip the untagged-object query. In that case no
        // count entry for this tag is added.
        if (unMatchedObjectsTags.size() == 1) {
            unTaggedTrackedObjectShortInfos = trackedObjectDao.getUnTaggedObjectsByAgentAndObjectTypes(
                    agentId,
                    trackedObjectTypes,
                    unMatchedObjectsTags.get(0).getId(),
                    batchMode
            );
            namingConventionRuleTagWithUntaggedObjectsCount.setObjectsCount(unTaggedTrackedObjectShortInfos.size());
        }

        // The DAO result is copied into a new ArrayList so that the unmatched-objects entry can be
        // appended to it.
        List<NamingConventionRuleTagWithObjectsCount> namingConventionRuleTagsWithTaggedObjectsCounts = new ArrayList<>(tagDao
                .getTagToObjectCountByAgentAndObjectTypes(agentId, trackedObjectTypes, batchMode));
        // Uses the same condition as above, so the unmatched-objects entry is present only when
        // its count was filled in, and it is always the last entry.
        if (unMatchedObjectsTags.size() == 1) {
            namingConventionRuleTagsWithTaggedObjectsCounts.add(namingConventionRuleTagWithUntaggedObjectsCount);
        }
        List<TrackedObjectShortInfoWithTagNames> trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag = tagDao
                .getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(
                        agentId,
                        trackedObjectTypes,
                        batchMode
                );

        // Each object adds one line. For example, an IFLOW-titled object "Orders" in group g1 with
        // tags A and B gives "2 tags were resolved for iflow Orders (group id: g1): ['A', 'B']".
        if (!trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag.isEmpty()) {
            String errorMessage = String.format(
                    "Current set of naming convention rules leads to inconsistency for %d objects. It's expected to have no more than 1 tag resolved for object:\n",
                    trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag.size());
            StringBuilder errorDetails = new StringBuilder();

            trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag.forEach(
                    trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag -> errorDetails.append(
                            String.format(
                                    "%d tags were resolved for %s %s (group id: %s): ['%s']\n",
                                    trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getResolvedTagsForCurrentObject().size(),
                                    trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getTrackedObjectType().getTitle().toLowerCase(),
                                    trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getName(),
                                    trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getGroupId(),
                                    String.join("', '", trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getResolvedTagsForCurrentObject())
                            )
                    )
            );
            // The message is logged and returned as a warning instead of thrown, so the response
            // below still reports existingRules=true.
            if (StringUtils.isNotEmpty(errorDetails)) {
                log.error(errorMessage + errorDetails);
                nonBlockingValidationWarningRelatedToMultipleTagsPerObject = errorMessage + errorDetails;
            }
        }

        return ExistingNamingConventionRulesResponse
                .builder()
                .existingRules(true)
                .namingConventionRulesCsvRows(namingConventionRulesCsvRows)
                .namingConventionRuleTagsWithObjectsCount(namingConventionRuleTagsWithTaggedObjectsCounts)
                .nonBlockingValidationWarningRelatedToMultipleTagsPerObject(nonBlockingValidationWarningRelatedToMultipleTagsPerObject)
                .untaggedTrackedObjects(unTaggedTrackedObjectShortInfos)
                .build();
    }
}
