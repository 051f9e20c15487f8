/*
 * Second half of a MIG update, called from the pipeline route with the processId header once the
 * synchronization succeeded. The run marks the process as enabling, finds the synchronized MIG,
 * reads its version from TPM as raw JSON, switches every IsSelected flag on in that tree and
 * writes the whole tree back with a PUT. Only after the PUT returns is the process marked
 * COMPLETED. Any exception is left to the route, whose catch branch calls finishWithError to mark
 * the process FAILED.
 */
package com.garravan.irt.changetracking.migupdateprocess.execution;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.changetracking.migupdateprocess.process.MigUpdateProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Enables every segment and field of the synchronized MIG version in TPM (each node's IsSelected
 * flag) and records the outcome on the MIG update process.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigUpdateExecutionService {

    private static final String SELECTED_FLAG = "IsSelected";

    private final MigUpdateProcessManager migUpdateProcessManager;
    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectDao trackedObjectDao;
    private final MigClient migClient;
    private final IntegrationRestClient integrationRestClient;

    public void enableAllSegmentsAndFields(@Header("processId") String processId) {
        // A lambda cannot assign a local variable, so the process handed to the update callback is
        // kept in the AtomicReference for the steps after it.
        AtomicReference<MigUpdateProcess> processReference = new AtomicReference<>();
        migUpdateProcessManager.updateCachedMigUpdateProcess(processId, process -> {
            migUpdateProcessManager.updateMigUpdateProcess(process, MigUpdateProcessStage.ENABLE_ALL_SEGMENTS_AND_FIELDS, "Enabling all segments and fields.");
            processReference.set(process);
        });
        MigUpdateProcess process = processReference.get();
        // The agent is looked up with the organization stored on the process, not with one from
        // the caller.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(process.getAgentId(), process.getOrganizationId());
        // Only the alive actual version of a CLOUD_MIG with exactly this name on this agent is
        // searched; if several match, the first returned is used.
        TrackedObjectSearchCriteria criteria = TrackedObjectSearchCriteria.builder(process.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.CLOUD_MIG))
            .objectNames(List.of(process.getObjectName()))
            .useAliveActualVersion()
            .build();
        // No match ends the run with ApplicationException, which the route's catch branch turns
        // into a FAILED process.
        TrackedObject mig = trackedObjectDao.searchByCriteria(criteria).stream().findFirst()
            .orElseThrow(() -> new ApplicationException("MIG %s wasn't found after synchronization".formatted(process.getObjectName())));

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // The external version id is encoded as a path key, because the same id is used raw for
        // the read below.
        String versionPath = "/migs/" + IntegrationRestClient.encodeKey(mig.getExternalVersionId());
        // The whole version is read as an untyped tree, so the PUT below sends back every field as
        // read, with only the flags changed.
        JsonNode migVersion = IntegrationRestClient.readTree(migClient.getRawById(requestContext, mig.getExternalVersionId()));
        // Changes the tree in place; the returned number only feeds the completion message.
        int enabled = enableSelectedFlags(migVersion);
        // If the PUT fails, the process stays in ENABLE_ALL_SEGMENTS_AND_FIELDS until the route's
        // catch branch finishes it as FAILED.
        integrationRestClient.sendJson(requestContext, IntegrationApi.TPM, HttpMethod.PUT, versionPath, migVersion);
        migUpdateProcessManager.updateCachedMigUpdateProcess(processId, updated -> {
            migUpdateProcessManager.updateMigUpdateProcess(updated, MigUpdateProcessStage.COMPLETED,
                "%d segments and fields of MIG %s were enabled.".formatted(enabled, process.getObjectName()));
            updated.finish();
        });
    }

    /**
     * Called by the route's catch branch; errorMessage is the header it built from the exception.
     */
    public void finishWithError(@Header("processId") String processId, @Header("errorMessage") String errorMessage) {
        migUpdateProcessManager.updateCachedMigUpdateProcess(processId, process -> {
            migUpdateProcessManager.updateMigUpdateProcess(process, MigUpdateProcessStage.FAILED, errorMessage);
            // The message is kept both as the stage text and as the process's error message before
            // the process is finished.
            process.setErrorMessage(errorMessage);
            process.finish();
        });
    }

    /**
     * Sets every IsSelected flag of the tree to true.
     *
     * @return how many flags were switched on
     */
    private static int enableSelectedFlags(JsonNode node) {
        // The flag is set only on object nodes that have the field and whose value reads as false;
        // Jackson's asBoolean gives false for the text "false", for 0 and for null, so such values
        // are replaced by a boolean true and counted, while true values are left alone and not
        // counted.
        int enabled = 0;
        if (node instanceof ObjectNode objectNode && objectNode.has(SELECTED_FLAG) && !objectNode.get(SELECTED_FLAG).asBoolean()) {
            objectNode.put(SELECTED_FLAG, true);
            enabled++;
        }
        // Iterating a JsonNode yields the field values of an object and the elements of an array,
        // and nothing for value nodes, so the recursion stops at leaves. Example:
        // {"IsSelected":false,"Nodes":[{"IsSelected":true},{"IsSelected":false}]} returns 2.
        for (JsonNode child : node) {
            enabled += enableSelectedFlags(child);
        }
        return enabled;
    }
}
