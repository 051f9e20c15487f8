/*
 * Implements TaggingProcessApi. It validates the request, loads the selected rules, collects the
 * distinct agents of those rules and registers a new TaggingProcess. It then either sends one
 * synchronization request per agent to the core synchronization route, or sends the process id
 * straight to TAGGING_PROCESS_ROUTE. Both process routes are seda endpoints, so the caller gets
 * the process id back while the work runs asynchronously.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.TaggingProcessApi;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.StartTaggingProcessResult;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcessStage;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.progress.ProgressLogger;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Registers a tagging process and starts it: either a synchronization of every agent of the
 * selected rules (tagging continues when all have finished) or the tagging right away.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingProcessStarter implements TaggingProcessApi {

    /**
     * Both seda endpoints are consumed by TaggingProcessPipeline. The second one is named in the
     * DESTINATION header of each synchronization request.
     */
    public static final String TAGGING_PROCESS_ROUTE = "seda:taggingProcess";
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:continueTaggingProcessAfterInitialSynchronization";

    private final TaggingRuleManagementService taggingRuleManagementService;
    private final TaggingProcessManager taggingProcessManager;
    private final ProducerTemplate producerTemplate;

    @Override
    public StartTaggingProcessResult tagObjects(TaggingRequest taggingRequest) {
        log.debug("#tagObjects: {}", taggingRequest);
        // An invalid request throws before any lookup or registration, so no process is created.
        taggingRequest.validate();
        List<TaggingRule> taggingRules = taggingRuleManagementService.getTaggingRulesWithInitializedAgents(
            taggingRequest.getTaggingRuleIds(), taggingRequest.getOrganizationId(), taggingRequest.isUseBatchSqlSession());
        // The comparison uses the number of distinct requested ids, so repeated ids are not
        // counted twice. Example: [r1, r2, r2] needs exactly two rules back. If only r1 is found,
        // this throws and nothing is started.
        if (taggingRules.size() != new LinkedHashSet<>(taggingRequest.getTaggingRuleIds()).size()) {
            throw new ApplicationException("Some of the selected tagging rules are not found");
        }
        Set<String> agentIds = new LinkedHashSet<>();
        // The set drops agents shared by several rules and keeps them in first-seen order.
        // Example: rule A with agents x and y, and rule B with y and z, give x, y, z, so three
        // synchronizations start, not four.
        taggingRules.forEach(taggingRule -> taggingRule.getAgents().stream().map(Agent::getId).forEach(agentIds::add));

        // A random UUID serves as both the process id and its map key.
        TaggingProcess taggingProcess = new TaggingProcess(UUID.randomUUID().toString(), taggingRequest);
        // Synchronization is skipped when there are no agents, because no finish event would ever
        // arrive and the process would never leave INITIAL_SYNCHRONIZATION.
        boolean synchronize = !taggingRequest.isSkipInitialSynchronization() && !agentIds.isEmpty();
        taggingProcess.setStage(synchronize ? TaggingProcessStage.INITIAL_SYNCHRONIZATION : TaggingProcessStage.TAGGING);
        taggingProcess.logProgress(String.format("Started tagging process at %s by %s (%s)",
            ProgressLogger.DATE_FORMAT_FOR_TRACES.format(new Date()), taggingRequest.getCurrentUserName(), taggingRequest.getCurrentUserTechnicalId()));
        if (synchronize) {
            // one synchronization per agent; the tagging starts when all of them have reported back
            agentIds.forEach(agentId -> taggingProcess.getRelatedSynchronizationRequests().add(agentId));
        }
        // The process is registered before any message is sent, so a finish event or the tagging
        // route never looks up a process that is not yet in the map.
        taggingProcessManager.registerTaggingProcess(taggingProcess);

        if (synchronize) {
            for (String agentId : agentIds) {
                startSynchronization(taggingProcess, agentId);
            }
        } else {
            // The process id is sent as both body and header; the tagging route reads it from the
            // body.
            producerTemplate.sendBodyAndHeader(TAGGING_PROCESS_ROUTE, taggingProcess.getRequestId(), "processId", taggingProcess.getRequestId());
        }
        return new StartTaggingProcessResult(taggingProcess.getRequestId());
    }

    private void startSynchronization(TaggingProcess taggingProcess, String agentId) {
        // The request is built with an empty list. For tagging, what matters is the agent id and
        // the two event headers set below.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequest(Collections.emptyList());
        synchronizationRequest.setAgentId(agentId);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION);
        // The finish event carries these headers back. TAGGING_PROCESS_ID is what
        // registerFinishedSynchronization and the continuation route read to find this process.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.TAGGING_PROCESS_ID.name(),
            taggingProcess.getRequestId());
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", taggingProcess.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);
        // The body is null; the agent, the organization and the request all travel as headers.
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, null, headers);
    }
}
