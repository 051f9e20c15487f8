/*
 * Turns transport requests into started transport processes. Each public method loads the
 * transport with its links, picks a TransportProcessType and asks the transport for its target
 * landscape item. It then goes through buildRequest and registerAndStart, which validate the
 * request, register it with TransportProcessManager and send its request id to the Camel pipeline
 * route. Single operations let exceptions reach the caller. The batch operations and the import
 * check run each transport through startAndCollect, so a failure is recorded under its transport
 * id and the remaining transports still start.
 */
package com.garravan.irt.devops.transport.transportprocess.api;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.StartTransportProcessRequestValidator;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessPipeline;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Entry point of transport processes (import, rollback, completion, PI import check). Each
 * transport is loaded with its links, validated, registered in the TransportProcessManager and
 * handed to the transport process pipeline, which runs asynchronously.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StartTransportProcessApi {

    private final TransportSearchService transportSearchService;
    private final TransportDao transportDao;
    private final StartTransportProcessRequestValidator startTransportProcessRequestValidator;
    private final TransportProcessManager transportProcessManager;
    /**
     * Camel producer, used only to hand a registered request id to the pipeline route.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Returns the request id of the one started process. A missing import target or a failed
     * validation reaches the caller as an exception, and in both cases no process is registered.
     */
    public StartSingleTransportProcessResult importTransport(ImportRequest importRequest) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(importRequest.getTransportId(), importRequest.getOrganizationId());
        // The do-not-activate flag only changes the type for PI Integration Directory WS
        // transports; for any other transport it is ignored and a plain IMPORT starts.
        TransportProcessType transportProcessType = isPiIntegrationDirectoryWsTransport(transport) && importRequest.isDoNotActivateChangelist()
            ? TransportProcessType.PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION
            : TransportProcessType.IMPORT;
        // This is the only start that passes the caller's suppressValidationWhenPossible through;
        // every other start passes false. No batch id is given because this is a single import.
        return new StartSingleTransportProcessResult(startTransportProcess(
            transport,
            transportProcessType,
            requireTargetLandscapeItemId(transport, Transport::getLandscapeItemIdToImportTo, "import"),
            null,
            importRequest.isSuppressValidationWhenPossible(),
            false,
            importRequest.getCreatorUserName(),
            importRequest.getCreatorUserTechnicalId(),
            importRequest.isUseBatchSqlSession()
        ));
    }

    /**
     * Uses Transport::getLandscapeItemIdToRollback as the target, so a transport that reports no
     * rollback system fails here with the rollback wording.
     */
    public StartSingleTransportProcessResult rollbackTransport(RollbackRequest rollbackRequest) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(rollbackRequest.getTransportId(), rollbackRequest.getOrganizationId());
        return new StartSingleTransportProcessResult(startTransportProcess(
            transport,
            TransportProcessType.ROLLBACK,
            requireTargetLandscapeItemId(transport, Transport::getLandscapeItemIdToRollback, "rollback"),
            null,
            false,
            false,
            rollbackRequest.getCreatorUserName(),
            rollbackRequest.getCreatorUserTechnicalId(),
            rollbackRequest.isUseBatchSqlSession()
        ));
    }

    /**
     * Unlike the batch methods, failures are not collected here. An exception leaves the loop, so
     * later ids are not tried, while processes already started for earlier ids stay registered.
     */
    public StartMultipleTransportProcessesResult completeTransports(CompleteTransportRequest completeTransportRequest) {
        StartMultipleTransportProcessesResult result = new StartMultipleTransportProcessesResult();
        for (String transportId : completeTransportRequest.getTransportIds()) {
            Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, completeTransportRequest.getOrganizationId(), true);
            result.getRegisteredTransportProcessIds().add(startCompletion(
                transport,
                completeTransportRequest.getCreatorUserName(),
                completeTransportRequest.getCreatorUserTechnicalId(),
                completeTransportRequest.isUseBatchSqlSession()
            ));
        }
        return result;
    }

    /**
     * Transports of the batch that cannot be completed are reported in the result; the others are
     * started.
     */
    public StartMultipleTransportProcessesResult completeBatchImport(CompleteBatchImportRequest completeBatchImportRequest) {
        StartMultipleTransportProcessesResult result = new StartMultipleTransportProcessesResult();
        // The batch lookup runs outside startAndCollect, so an unknown or empty batch fails the
        // whole call before anything starts.
        for (String transportId : getTransportIdsByBatchId(completeBatchImportRequest.getBatchId(), completeBatchImportRequest.getOrganizationId())) {
            // Loading and starting both sit inside the supplier, so a transport that fails to load
            // is reported under its id instead of aborting the batch.
            startAndCollect(result, transportId, () -> {
                Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, completeBatchImportRequest.getOrganizationId(), true);
                return startCompletion(
                    transport,
                    completeBatchImportRequest.getCreatorUserName(),
                    completeBatchImportRequest.getCreatorUserTechnicalId(),
                    completeBatchImportRequest.isUseBatchSqlSession()
                );
            });
        }
        return result;
    }

    /**
     * All transports get one new batch id, so they can later be rolled back or completed together.
     */
    public StartMultipleTransportProcessesResult importTransportsInBatch(BatchImportRequest batchImportRequest) {
        // A null or empty list is rejected before any batch id is generated.
        if (CollectionUtils.isEmpty(batchImportRequest.getTransportIds())) {
            throw new ApplicationException("No transports were chosen for batch import");
        }
        // Generated once, before the loop: every transport of this call shares it, and the same
        // value goes into each request and onto each transport.
        String batchId = UUID.randomUUID().toString();
        StartMultipleTransportProcessesResult result = new StartMultipleTransportProcessesResult();
        for (String transportId : batchImportRequest.getTransportIds()) {
            startAndCollect(result, transportId, () -> {
                Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, batchImportRequest.getOrganizationId());
                TransportProcessType transportProcessType = isPiIntegrationDirectoryWsTransport(transport) && batchImportRequest.isDoNotActivateChangelist()
                    ? TransportProcessType.PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION
                    : TransportProcessType.BATCH_IMPORT;
                // Resolved before the batch id is set, so a transport without an import target is
                // reported without being modified.
                String targetLandscapeItemId = requireTargetLandscapeItemId(transport, Transport::getLandscapeItemIdToImportTo, "import");
                // Set on the loaded transport before the start, so the transport attached to the
                // request already carries the batch id.
                transport.setBatchId(batchId);
                String processId = startTransportProcess(
                    transport,
                    transportProcessType,
                    targetLandscapeItemId,
                    batchId,
                    false,
                    false,
                    batchImportRequest.getCreatorUserName(),
                    batchImportRequest.getCreatorUserTechnicalId(),
                    batchImportRequest.isUseBatchSqlSession()
                );
                // Stored only after the process was registered. A transport whose validation fails
                // keeps its old batch id in storage, so a later batch rollback or completion by
                // this id only finds the transports that actually started.
                transportDao.update(transport);
                return processId;
            });
        }
        return result;
    }

    public StartMultipleTransportProcessesResult rollbackTransportsInBatch(BatchRollbackRequest batchRollbackRequest) {
        StartMultipleTransportProcessesResult result = new StartMultipleTransportProcessesResult();
        for (String transportId : getTransportIdsByBatchId(batchRollbackRequest.getBatchId(), batchRollbackRequest.getOrganizationId())) {
            startAndCollect(result, transportId, () -> {
                Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, batchRollbackRequest.getOrganizationId());
                // Passes the request's batch id; the transports were found by searching for that
                // id, so it matches the one stored on each of them.
                return startTransportProcess(
                    transport,
                    TransportProcessType.BATCH_ROLLBACK,
                    requireTargetLandscapeItemId(transport, Transport::getLandscapeItemIdToRollback, "rollback"),
                    batchRollbackRequest.getBatchId(),
                    false,
                    false,
                    batchRollbackRequest.getCreatorUserName(),
                    batchRollbackRequest.getCreatorUserTechnicalId(),
                    batchRollbackRequest.isUseBatchSqlSession()
                );
            });
        }
        return result;
    }

    /**
     * Checks, after a PI system was synchronized, whether file or CTS transports were imported
     * there outside the tool. Only the landscape item of the synchronized agent is checked.
     */
    public StartMultipleTransportProcessesResult checkImportForPiFileOrCtsTransports(CheckImportRequest checkImportRequest) {
        StartMultipleTransportProcessesResult result = new StartMultipleTransportProcessesResult();
        for (String transportId : checkImportRequest.getTransportIds()) {
            // Transports already in a process are skipped without an entry: they appear neither
            // among the started ids nor among the errors.
            if (transportProcessManager.checkIfTransportIsInProcess(transportId)) {
                log.debug("Import check of transport {} is skipped, another process is running for it", transportId);
                continue;
            }
            startAndCollect(result, transportId, () -> {
                Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, checkImportRequest.getOrganizationId());
                // Example: with target items A (agent x) and B (agent y) and synchronized agent y,
                // B's id is checked. If no item has agent y, the transport gets an error entry
                // instead.
                String targetLandscapeItemId = transport.getLandscape()
                    .getTargetLandscapeItems()
                    .stream()
                    .filter(landscapeItem -> checkImportRequest.getSynchronizedTargetAgentId().equals(landscapeItem.getAgentId()))
                    .map(AbstractEntity::getId)
                    .findFirst()
                    .orElseThrow(() -> new ApplicationException("Transport " + transportId + " has no target system with agent " + checkImportRequest.getSynchronizedTargetAgentId()));
                // Built directly instead of through startTransportProcess because the agent id
                // must be set on the request before validation and registration; this is also the
                // only start that forwards skipPermissionsCheck.
                StartTransportProcessRequest request = buildRequest(
                    transport,
                    TransportProcessType.PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT,
                    targetLandscapeItemId,
                    null,
                    false,
                    checkImportRequest.isSkipPermissionsCheck(),
                    checkImportRequest.getCreatorUserName(),
                    checkImportRequest.getCreatorUserTechnicalId(),
                    checkImportRequest.isUseBatchSqlSession()
                );
                request.setSynchronizedTargetAgentId(checkImportRequest.getSynchronizedTargetAgentId());
                return registerAndStart(request);
            });
        }
        return result;
    }

    /**
     * PI Integration Directory WS transports get the changelist activation type and all others the
     * generic completion. The transport's own batch id is passed on, so completing a
     * batch-imported transport keeps its batch id.
     */
    private String startCompletion(Transport transport, String userName, String userTechnicalId, boolean useBatchSqlSession) {
        TransportProcessType transportProcessType = isPiIntegrationDirectoryWsTransport(transport)
            ? TransportProcessType.PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION
            : TransportProcessType.TRANSPORT_PROCESS_COMPLETION;
        return startTransportProcess(
            transport,
            transportProcessType,
            requireTargetLandscapeItemId(transport, Transport::getLandscapeItemIdToCompleteTransport, "completion"),
            transport.getBatchId(),
            false,
            false,
            userName,
            userTechnicalId,
            useBatchSqlSession
        );
    }

    private String startTransportProcess(
        Transport transport,
        TransportProcessType transportProcessType,
        String targetLandscapeItemId,
        String batchId,
        boolean suppressValidationWhenPossible,
        boolean skipPermissionsCheck,
        String userName,
        String userTechnicalId,
        boolean useBatchSqlSession
    ) {
        // Shorthand for every start that needs no extra request fields beyond what buildRequest
        // sets.
        return registerAndStart(buildRequest(
            transport,
            transportProcessType,
            targetLandscapeItemId,
            batchId,
            suppressValidationWhenPossible,
            skipPermissionsCheck,
            userName,
            userTechnicalId,
            useBatchSqlSession
        ));
    }

    private StartTransportProcessRequest buildRequest(
        Transport transport,
        TransportProcessType transportProcessType,
        String targetLandscapeItemId,
        String batchId,
        boolean suppressValidationWhenPossible,
        boolean skipPermissionsCheck,
        String userName,
        String userTechnicalId,
        boolean useBatchSqlSession
    ) {
        // Each call draws a fresh random request id, so starting the same transport twice yields
        // two distinct requests; the loaded transport is attached alongside its id.
        return StartTransportProcessRequest.builder()
            .organizationId(transport.getOrganizationId())
            .requestId(UUID.randomUUID().toString())
            .transportProcessType(transportProcessType)
            .transportId(transport.getId())
            .targetLandscapeItemId(targetLandscapeItemId)
            .suppressValidationWhenPossible(suppressValidationWhenPossible)
            .batchId(batchId)
            .creatorUserName(userName)
            .creatorUserTechnicalId(userTechnicalId)
            .skipPermissionsCheck(skipPermissionsCheck)
            .useBatchSqlSession(useBatchSqlSession)
            .transport(transport)
            .build();
    }

    /**
     * Validation (permissions, statuses, dependent transports, denying rules and licences) runs
     * before the process is registered, so a rejected request leaves nothing behind.
     */
    private String registerAndStart(StartTransportProcessRequest startTransportProcessRequest) {
        startTransportProcessRequestValidator.validateStartTransportProcessRequest(startTransportProcessRequest);
        TransportProcess transportProcess = transportProcessManager.registerTransportProcess(startTransportProcessRequest);
        // InOnly sends the request id one-way with no reply expected, so nothing from the pipeline
        // comes back to this method; the id travels both as body and as the requestId header.
        producerTemplate.sendBodyAndHeader(
            TransportProcessPipeline.PROCESS_ROUTE,
            ExchangePattern.InOnly,
            transportProcess.getRequestId(),
            "requestId",
            transportProcess.getRequestId()
        );
        return transportProcess.getRequestId();
    }

    /**
     * Catches only RuntimeException, so Errors still propagate. The log shows the bare message,
     * while the stored error uses ExceptionUtils.getMessage, which prefixes the short class name:
     * ApplicationException("No target") is stored as "ApplicationException: No target".
     */
    private void startAndCollect(StartMultipleTransportProcessesResult result, String transportId, java.util.function.Supplier<String> starter) {
        try {
            result.getRegisteredTransportProcessIds().add(starter.get());
        } catch (RuntimeException ex) {
            log.info("Transport process for transport {} was not started: {}", transportId, ex.getMessage());
            result.getTransportIdToErrorMessage().put(transportId, ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Example: for a rollback whose extractor returns null on transport T-7, this throws
     * "Transport T-7 has no system for rollback. Check the statuses of its transport items"; the
     * operation word only fills in the message.
     */
    private String requireTargetLandscapeItemId(Transport transport, Function<Transport, String> targetExtractor, String operation) {
        String landscapeItemId = targetExtractor.apply(transport);
        if (landscapeItemId == null) {
            throw new ApplicationException(String.format(
                "Transport %s has no system for %s. Check the statuses of its transport items",
                transport.getTechnicalTransportId(),
                operation
            ));
        }
        return landscapeItemId;
    }

    /**
     * Searches by batch id within the organization and keeps only the entity ids, because each
     * transport is reloaded with its links before it starts.
     */
    private List<String> getTransportIdsByBatchId(String batchId, String organizationId) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setBatchId(batchId);
        List<String> transportIds = transportDao.searchByCriteria(transportSearchCriteria)
            .stream()
            .map(AbstractEntity::getId)
            .toList();
        if (transportIds.isEmpty()) {
            throw new ApplicationException("Cannot find transports of batch " + batchId);
        }
        return transportIds;
    }

    /**
     * True only when the landscape is on the PRO platform, uses integrated transport management
     * and the transport's deserialized additional data names the Integration Directory registry.
     * The transport must have a landscape.
     */
    private static boolean isPiIntegrationDirectoryWsTransport(Transport transport) {
        Landscape landscape = transport.getLandscape();
        return Platform.PRO.equals(landscape.getPlatform())
            && landscape.isUseIntegratedTransportManagement()
            && com.garravan.irt.common.model.enumeration.RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType());
    }
}
