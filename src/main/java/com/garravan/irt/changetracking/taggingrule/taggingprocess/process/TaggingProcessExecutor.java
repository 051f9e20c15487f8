/*
 * Bean steps that TaggingProcessPipeline calls from its Camel routes. One step counts
 * synchronization finish events until every agent has reported, one applies the selected rules,
 * and one records a failure. Every change to the process goes through
 * TaggingProcessManager.updateTaggingProcess, which locks the process entry, so concurrent finish
 * events from different agents do not overwrite each other. The process must already be registered
 * by TaggingProcessStarter, because every lookup throws for an unknown id.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcessStage;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Camel bean steps of the tagging process.
 */
@Slf4j
@Service("taggingProcessExecutor")
@RequiredArgsConstructor
public class TaggingProcessExecutor {

    private final TaggingProcessManager taggingProcessManager;
    private final TaggingRuleManagementService taggingRuleManagementService;
    private final TaggingService taggingService;

    /**
     * Records the finished synchronization of one agent. Returns the process id once every agent
     * has been synchronized, otherwise null (the route then stops).
     */
    public String registerFinishedSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        // The id is read from the event headers that TaggingProcessStarter put on the
        // synchronization request.
        String processId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.TAGGING_PROCESS_ID.name());
        // With no synchronization result the agent id is null, and null is what gets added to the
        // finished set below.
        String agentId = synchronizationFinishedEvent.getSynchronizationResult() != null
            ? synchronizationFinishedEvent.getSynchronizationResult().getAgentId()
            : null;
        TaggingProcess taggingProcess = taggingProcessManager.updateTaggingProcess(processId, process -> {
            process.getFinishedSynchronizationRequests().add(agentId);
            process.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
            process.logProgress(String.format("Synchronization %s is finished", synchronizationFinishedEvent.getSynchronizationId()));
            // The stage moves to TAGGING inside the same locked update that records the agent, so
            // the stage and the finished set never disagree in the stored state.
            if (!process.hasUnfinishedSynchronizationRequests()) {
                process.setStage(TaggingProcessStage.TAGGING);
            }
        });
        // The check uses the state returned from the locked update. Example: with agents x, y and
        // z, the events for x and y return null and the route stops there. The event for z returns
        // the id, which becomes the body sent on to the tagging route.
        return taggingProcess.hasUnfinishedSynchronizationRequests() ? null : processId;
    }

    /**
     * The rules are reloaded by id instead of reusing the ones checked at start, so this step sees
     * their current state.
     */
    public void tagObjects(@Header("processId") String processId) {
        TaggingProcess taggingProcess = taggingProcessManager.getTaggingProcess(processId);
        boolean batchMode = taggingProcess.getRequest().isUseBatchSqlSession();
        List<TaggingRule> taggingRules = taggingRuleManagementService.getTaggingRulesWithInitializedAgents(
            taggingProcess.getRequest().getTaggingRuleIds(), taggingProcess.getOrganizationId(), batchMode);
        // Rules are applied one at a time. If one throws, the rules already applied stay applied
        // and recorded, and the route's catch block marks the process FAILED.
        for (TaggingRule taggingRule : taggingRules) {
            int countOfTaggedObjects = taggingService.applyTaggingRule(taggingRule, batchMode);
            taggingRuleManagementService.markTaggingRuleAsApplied(taggingRule, batchMode);
            // Each rule's count is stored in its own locked update, so progress is visible while
            // later rules run. Two rules with the same name share one map key, and the later count
            // replaces the earlier one.
            taggingProcessManager.updateTaggingProcess(processId, process -> {
                process.getTaggingRuleNameToCountOfTaggedObjects().put(taggingRule.getName(), countOfTaggedObjects);
                process.logProgress(String.format("Tagging rule %s is applied, %d object(s) tagged", taggingRule.getName(), countOfTaggedObjects));
            });
        }
        // Reached only when every rule succeeded.
        taggingProcessManager.updateTaggingProcess(processId, process -> {
            process.setStage(TaggingProcessStage.COMPLETED);
            process.setInfoMessage("Tagging process is successfully finished");
            process.finish();
        });
    }

    public void finishWithError(@Header("processId") String processId, @Header("errorMessage") String errorMessage) {
        // The process id is null when the failure happened before the route set it. There is then
        // no process to update, so the error is only logged.
        if (processId == null) {
            log.error("Tagging process failed: {}", errorMessage);
            return;
        }
        // This throws if the process is no longer in the map, for instance after its entry
        // expired.
        taggingProcessManager.updateTaggingProcess(processId, process -> {
            process.setStage(TaggingProcessStage.FAILED);
            process.setErrorMessage(errorMessage);
            process.logProgress(errorMessage);
            process.finish();
        });
    }
}
