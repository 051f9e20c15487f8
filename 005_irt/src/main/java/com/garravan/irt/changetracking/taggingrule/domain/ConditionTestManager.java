/*
 * Finds the tracked objects a proposed tagging rule would apply to, and runs one condition against
 * a sample payload. retrieveSuggestedObjects loads the rule's agents into an id map, counts the
 * matching tracked objects, then fetches them 1000 per page, narrows each page with
 * TaggingRuleFilter and turns what is left into SuggestedObject entries filled from the agent map.
 * testCondition builds an evaluator for the requested type, times one evaluation, and reports
 * either the match and its duration or the error message. Both methods call the validator before
 * any DAO or evaluator call.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.commons.fileevaluator.Evaluator;
import com.garravan.commons.fileevaluator.EvaluatorFactory;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestResponse;
import com.garravan.irt.changetracking.taggingrule.dto.SuggestedObject;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class ConditionTestManager {

    private final TrackedObjectDao trackedObjectDao;
    private final TaggingRuleValidator taggingRuleValidator;
    private final AgentDao agentDao;

    public Set<SuggestedObject> retrieveSuggestedObjects(TaggingRuleRequest taggingRuleRequest, String organizationId, boolean batchMode) {
        log.debug("#retrieveSuggestedConditionEvaluationRequests: taggingRule={}, organizationId={}, batchMode={}", taggingRuleRequest, organizationId, batchMode);
        taggingRuleValidator.validateTaggingRuleRequestForConditionTest(taggingRuleRequest);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(
            organizationId
        );
        // Limits the agent lookup to the rule's agents. The same ids filter the tracked objects
        // below, so each fetched object should belong to one of these agents.
        agentSearchCriteria.setAgentIds(taggingRuleRequest.getAgentIds());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // Collectors.toMap throws IllegalStateException if two agents share an id. The map is read
        // once per suggested object in createSuggestedObjectFromTrackedObject.
        Map<String, Agent> idToAgent = agents.stream().collect(Collectors.toMap(
            AbstractEntity::getId,
            Function.identity()
        ));

        int countOfTrackedObjectsPerBatch = 1000;
        // One criteria object serves every page: alive actual versions of the rule's single object
        // type on the rule's agents. Only the skip offset changes per iteration.
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = TrackedObjectPagePaginationSearchCriteria
            .builder(organizationId)
            .useAliveActualVersion()
            .agentIds(taggingRuleRequest.getAgentIds())
            .trackedObjectTypes(Collections.singletonList(taggingRuleRequest.getObjectType()))
            .countOfObjectsOnPage(countOfTrackedObjectsPerBatch)
            .build();
        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
        log.debug("totalCountOfTrackedObjects ={}", totalCountOfTrackedObjects);

        // Ceiling division: 2500 objects give (2500 + 999) / 1000 = 3 pages, skipping 0, 1000 and
        // 2000. 2000 objects give exactly 2 pages, and 0 give 0, so the loop is skipped and an
        // empty set is returned.
        int countOfIterations = (totalCountOfTrackedObjects + countOfTrackedObjectsPerBatch - 1) / countOfTrackedObjectsPerBatch;

        Set<SuggestedObject> suggestedObjects = new HashSet<>();
        for (int ind = 0; ind < countOfIterations; ind++) {
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * countOfTrackedObjectsPerBatch);

            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);
            log.debug("fetched tracked objects {}", trackedObjects.size());

            // Filtering happens after paging. A page may shrink to nothing while later pages still
            // hold matches, and the total above counts objects the filter later drops.
            trackedObjects = TaggingRuleFilter.filterTrackedObjectsByCriteria(
                trackedObjects,
                taggingRuleRequest.getObjectScopeCriteria(),
                taggingRuleRequest.getObjectType(),
                taggingRuleRequest.getEvaluatorType()
            );

            // Pages accumulate into one HashSet, so SuggestedObject values that are equal by their
            // equals collapse into one entry.
            suggestedObjects.addAll(
                createSuggestedObjects(trackedObjects, idToAgent, taggingRuleRequest.isApplyConditionToInternalPayload())
            );
        }
        return suggestedObjects;
    }

    public ConditionTestResponse testCondition(ConditionTestRequest conditionTestRequest) {
        log.debug("#testCondition: conditionTestRequest={}", conditionTestRequest);
        // Validation runs outside the try block. Its exceptions reach the caller instead of
        // becoming an error message in the response.
        taggingRuleValidator.validateConditionTestRequest(conditionTestRequest);

        ConditionTestResponse conditionTestResponse = new ConditionTestResponse();
        try {
            Evaluator evaluator = EvaluatorFactory.createEvaluatorFactoryAccordingToConditionType(conditionTestRequest.getEvaluatorType());
            // Timing starts after the evaluator is created, so the measured span covers the UTF-8
            // conversion of the test payload as well as the eval call.
            long startTime = System.nanoTime();
            boolean matches = evaluator.eval(
                    conditionTestRequest.getExpression(),
                    conditionTestRequest.getTestPayload().getBytes(StandardCharsets.UTF_8)
            );
            long endTime = System.nanoTime();
            // Nanoseconds become whole milliseconds, truncated: 2,750,000 ns gives 2.
            conditionTestResponse.setDuration((endTime - startTime) / 1_000_000);
            conditionTestResponse.setMatchFound(matches);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            conditionTestResponse.setErrorMessage(e.getMessage());
        }
        return conditionTestResponse;
    }

    private Set<SuggestedObject> createSuggestedObjects(List<TrackedObject> trackedObjects, Map<String, Agent> idToAgent, boolean applyConditionToInternalPayload) {
        return trackedObjects.stream()
            .map(trackedObject -> createSuggestedObjectFromTrackedObject(trackedObject, idToAgent, applyConditionToInternalPayload))
            .collect(Collectors.toSet());
    }

    /**
     * Name and id come from the tracked object. Agent id and system id come from the agent found
     * under the object's agent id, so that agent must be present in idToAgent.
     */
    private SuggestedObject createSuggestedObjectFromTrackedObject(TrackedObject trackedObject, Map<String, Agent> idToAgent, boolean applyConditionToInternalPayload) {
        SuggestedObject suggestedObject = new SuggestedObject();
        suggestedObject.setApplyConditionToInternalPayload(applyConditionToInternalPayload);
        suggestedObject.setObjectName(trackedObject.getName());
        suggestedObject.setTrackedObjectId(trackedObject.getId());
        suggestedObject.setAgentSystemId(idToAgent.get(trackedObject.getAgentId()).getSystemId());
        suggestedObject.setAgentId(idToAgent.get(trackedObject.getAgentId()).getId());
        return suggestedObject;
    }
}
