/*
 * Moves tagging rules between organizations as JSON. prepareExport turns stored rules into
 * TaggingRuleDataExchange entries, replacing the tag id with its name and the agents with their
 * system ids. transformToTaggingRuleDataExchangesWithSuggestedAgents parses such a file and
 * matches each system id to an agent of the target organization. importTaggingRules creates the
 * rules once every system id resolves. All three match agents through the map built by
 * getSystemIdToAgent.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.exception.NotValidAgentsDuringTaggingRulesImportException;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangesWithSuggestedAgentsResponse;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Export and import of tagging rules as JSON. Agents travel as system ids.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingRuleDataExchangeService {

    /**
     * Unknown properties are ignored, so a file with extra fields still parses. Missing properties
     * keep the defaults of TaggingRuleDataExchange.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final TaggingRuleManagementService taggingRuleManagementService;
    private final AgentDao agentDao;
    private final TagDao tagDao;

    public byte[] prepareExport(List<String> selectedTaggingRulesIds, String organizationId, boolean batchMode) throws IOException {
        // Null and empty lists are both rejected.
        if (CollectionUtils.isEmpty(selectedTaggingRulesIds)) {
            throw new IllegalArgumentException("At least one tagging rule must be selected");
        }
        List<TaggingRule> taggingRules = taggingRuleManagementService.getTaggingRulesWithInitializedAgents(selectedTaggingRulesIds, organizationId, batchMode);
        // All tags of the organization are loaded once, so each rule's tag name is a map lookup
        // instead of a query per rule.
        Map<String, String> tagIdToName = tagDao.searchByCriteria(new com.garravan.irt.common.dto.criteria.TagSearchCriteria(organizationId), batchMode)
            .stream().collect(Collectors.toMap(Tag::getId, Tag::getName));
        List<TaggingRuleDataExchange> exchanges = new ArrayList<>();
        for (TaggingRule taggingRule : taggingRules) {
            TaggingRuleDataExchange exchange = new TaggingRuleDataExchange();
            exchange.setName(taggingRule.getName());
            // The tag travels by name, matching the tag name that importTaggingRules passes to the
            // new rule request. A tag id that is not in the map gives a null name.
            exchange.setTagName(tagIdToName.get(taggingRule.getTagId()));
            exchange.setObjectType(taggingRule.getObjectType());
            exchange.setEvaluatorType(taggingRule.getEvaluatorType());
            exchange.setCondition(taggingRule.getCondition());
            exchange.setApplyConditionToInternalPayload(taggingRule.isApplyConditionToInternalPayload());
            exchange.setObjectScopeCriteria(taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria());
            // System ids replace agent ids, and import maps them back to the agents of the target
            // organization.
            exchange.setAgentSystemIds(taggingRule.getAgents().stream().map(Agent::getSystemId).collect(Collectors.toList()));
            exchanges.add(exchange);
        }
        // Writes one pretty-printed JSON array, the same shape that
        // transformToTaggingRuleDataExchangesWithSuggestedAgents reads back as a list.
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(exchanges);
    }

    /**
     * Every system id in the exchanges must name an agent of the organization; otherwise nothing
     * is imported and the unknown system ids are reported.
     */
    @Transactional
    public String importTaggingRules(List<TaggingRuleDataExchange> taggingRuleDataExchanges, String currentUserTechnicalId, String organizationId, boolean batchMode) {
        // Null and empty lists are both rejected.
        if (CollectionUtils.isEmpty(taggingRuleDataExchanges)) {
            throw new IllegalArgumentException("No tagging rules to import");
        }
        Map<String, Agent> systemIdToAgent = getSystemIdToAgent(organizationId, batchMode);
        // Unknown ids are collected over all rules, without duplicates, in first-seen order.
        // Example: rules with [s1, s9] and [s9, s7], where only s1 exists, report s9 and s7.
        Set<String> notFoundSystemIds = taggingRuleDataExchanges.stream()
            .flatMap(exchange -> exchange.getAgentSystemIds().stream())
            .filter(systemId -> !systemIdToAgent.containsKey(systemId))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // This check runs before the loop, so a file with any unknown system id creates no rule at
        // all.
        if (!notFoundSystemIds.isEmpty()) {
            throw new NotValidAgentsDuringTaggingRulesImportException(
                String.format("Agents with system ids %s are not found", String.join(", ", notFoundSystemIds)), notFoundSystemIds);
        }
        for (TaggingRuleDataExchange exchange : taggingRuleDataExchanges) {
            TaggingRuleRequest taggingRuleRequest = new TaggingRuleRequest();
            taggingRuleRequest.setName(exchange.getName());
            taggingRuleRequest.setTagName(exchange.getTagName());
            taggingRuleRequest.setObjectType(exchange.getObjectType());
            taggingRuleRequest.setEvaluatorType(exchange.getEvaluatorType());
            taggingRuleRequest.setCondition(exchange.getCondition());
            taggingRuleRequest.setApplyConditionToInternalPayload(exchange.isApplyConditionToInternalPayload());
            taggingRuleRequest.setObjectScopeCriteria(exchange.getObjectScopeCriteria());
            // The map lookup cannot return null here, because every system id passed the check
            // above.
            taggingRuleRequest.setAgentIds(exchange.getAgentSystemIds().stream().map(systemId -> systemIdToAgent.get(systemId).getId()).collect(Collectors.toList()));
            taggingRuleManagementService.createTaggingRule(taggingRuleRequest, currentUserTechnicalId, organizationId, batchMode);
        }
        // The count is the number of exchanges given, since each one produced a createTaggingRule
        // call.
        return String.format("%d tagging rule(s) were successfully imported.", taggingRuleDataExchanges.size());
    }

    /**
     * Parses an uploaded export without creating anything, so the client can review the suggested
     * agent for each system id before importing.
     */
    public TaggingRuleDataExchangesWithSuggestedAgentsResponse transformToTaggingRuleDataExchangesWithSuggestedAgents(byte[] payload, String organizationId, boolean batchMode) {
        List<TaggingRuleDataExchange> exchanges;
        try {
            exchanges = OBJECT_MAPPER.readValue(payload, new TypeReference<List<TaggingRuleDataExchange>>() { });
        } catch (IOException ex) {
            // Any parse failure, including input that is not a JSON array, becomes an
            // ApplicationException with the parser's message.
            throw new ApplicationException("The file is not a valid tagging rules export: " + ex.getMessage(), ex);
        }
        Map<String, Agent> systemIdToAgent = getSystemIdToAgent(organizationId, batchMode);
        TaggingRuleDataExchangesWithSuggestedAgentsResponse response = new TaggingRuleDataExchangesWithSuggestedAgentsResponse();
        response.setTaggingRuleDataExchanges(exchanges);
        // Because of distinct, each system id lands exactly once in one of the two results, even
        // when several rules use it.
        exchanges.stream().flatMap(exchange -> exchange.getAgentSystemIds().stream()).distinct().forEach(systemId -> {
            Agent agent = systemIdToAgent.get(systemId);
            if (agent != null) {
                response.getSystemIdToSuggestedAgentId().put(systemId, agent.getId());
            } else {
                response.getNotFoundSystemIds().add(systemId);
            }
        });
        return response;
    }

    private Map<String, Agent> getSystemIdToAgent(String organizationId, boolean batchMode) {
        // Agents without a system id are left out because they cannot be matched. When two agents
        // share a system id, the merge keeps the one the DAO lists first.
        return agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode).stream()
            .filter(agent -> agent.getSystemId() != null)
            .collect(Collectors.toMap(Agent::getSystemId, agent -> agent, (first, second) -> first));
    }
}
