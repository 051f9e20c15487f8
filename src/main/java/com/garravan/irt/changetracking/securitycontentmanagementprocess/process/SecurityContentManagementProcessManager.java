/*
 * Owns the lifecycle of security content processes. manageSecurityContentObject validates the
 * request, stores a new process under a random UUID, queues it on a SEDA route and returns at
 * once. The pipeline then calls preparePostSynchronizationRequest,
 * retrieveProcessAfterPostSynchronization and finish, in that order. Every state change reads the
 * process from the shared Hazelcast map, changes it and writes it back, and each write keeps the
 * entry for twelve hours.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.SecurityContentManagementApi;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcessStage;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.progress.ProgressLogger;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts security content processes and keeps their state in a Hazelcast map. The Camel steps
 * of SecurityContentManagementPipeline call the methods below by bean name.
 */
@Slf4j
@Service("securityContentManagementProcessManager")
@RequiredArgsConstructor
public class SecurityContentManagementProcessManager implements SecurityContentManagementApi {

    /**
     * Consumed by the first pipeline route. Sending to this SEDA endpoint returns without waiting
     * for the process to run.
     */
    static final String PROCESS_ROUTE = "seda:securityContentManagementProcess";
    /**
     * Placed in the synchronization request's event headers, so that the finished event reaches
     * the second pipeline route.
     */
    static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishSecurityContentManagementAfterPostSynchronization";
    private static final String PROCESSES_MAP = "securityContentManagementProcessesMap";

    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;

    @Override
    public String manageSecurityContentObject(SecurityContentManagementProcessRequest request) {
        log.debug("#manageSecurityContentObject: {}", request);
        // Invalid requests throw IllegalArgumentException before anything is stored or queued, so
        // they leave no process behind.
        request.validate();
        SecurityContentManagementProcess process = new SecurityContentManagementProcess(UUID.randomUUID().toString(), request);
        SecurityContentRequestDto.Operation operation = request.getSecurityContentRequestDto().getOperation();
        process.setStage(operation == SecurityContentRequestDto.Operation.DELETE
            ? SecurityContentManagementProcessStage.DELETION : SecurityContentManagementProcessStage.SUBMISSION);
        process.logProgress(String.format("Started %s of %s %s at %s by %s (%s)", operation.name().toLowerCase(),
            request.getSecurityContentRequestDto().getObjectType(), request.getSecurityContentRequestDto().getName(),
            ProgressLogger.DATE_FORMAT_FOR_TRACES.format(new Date()), request.getCurrentUserName(), request.getCurrentUserTechnicalId()));
        // The process is saved before it is sent, so the route's lookups by processId find it;
        // sending first could make them fail with "Cannot find".
        save(process);
        // The processId header is what preparePostSynchronizationRequest and finish read later.
        producerTemplate.sendBodyAndHeader(PROCESS_ROUTE, process, "processId", process.getRequestId());
        return process.getRequestId();
    }

    public SecurityContentManagementProcess getSecurityContentManagementProcess(String processId) {
        // An id that was never stored, or whose entry has passed its twelve-hour lifetime, gives
        // an ApplicationException.
        SecurityContentManagementProcess process = getMap().get(processId);
        if (process == null) {
            throw new ApplicationException(String.format("Cannot find security content management process with id = %s", processId));
        }
        return process;
    }

    /**
     * Builds the synchronization of the changed object that runs after the remote change.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(@Header("processId") String processId) {
        SecurityContentManagementProcess process = getSecurityContentManagementProcess(processId);
        SecurityContentRequestDto dto = process.getSecurityContentManagementProcessRequest().getSecurityContentRequestDto();
        // Only the security content registry is synchronized, filtered to the single changed
        // object. For example, one USER_CREDENTIALS object with the request's name on the
        // request's agent.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequest(Collections.singletonList(RegistryType.SECURITY_CONTENT));
        synchronizationRequest.setAgentId(dto.getAgentId());
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.setTrackedObjectNames(Collections.singleton(dto.getName()), dto.getObjectType());
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(filter);
        // These two headers send the finished event back to this process's route and carry the id
        // that retrieveProcessAfterPostSynchronization reads.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.SECURITY_CONTENT_MANAGEMENT_PROCESS_ID.name(), processId);
        // The stage moves to POST_SYNCHRONIZATION before the request goes back to the route.
        update(processId, SecurityContentManagementProcessStage.POST_SYNCHRONIZATION, "Remote change is done, doing post synchronization.");
        return synchronizationRequest;
    }

    public SecurityContentManagementProcess retrieveProcessAfterPostSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        // The id is the value that preparePostSynchronizationRequest stored in the event headers.
        // It is cast because the header values are typed as Object.
        String processId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.SECURITY_CONTENT_MANAGEMENT_PROCESS_ID.name());
        return getSecurityContentManagementProcess(processId);
    }

    public void finish(@Header("processId") String processId, @Header("errorMessage") String errorMessage) {
        // finish is also reached from catch blocks where the process may be unknown. In that case
        // it only logs the error and returns without throwing, so the catch block itself does not
        // fail.
        if (processId == null || getMap().get(processId) == null) {
            log.error("Security content management process {} failed: {}", processId, errorMessage);
            return;
        }
        SecurityContentManagementProcess process = getSecurityContentManagementProcess(processId);
        // A null or empty errorMessage means success, and the pipeline sets "" on its success
        // path.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            process.setStage(SecurityContentManagementProcessStage.FAILED);
            process.setErrorMessage(errorMessage);
            process.logProgress(errorMessage);
        } else {
            process.setStage(SecurityContentManagementProcessStage.COMPLETED);
            process.setInfoMessage("Security content management process is successfully finished");
            process.logProgress("Process is finished.");
        }
        process.finish();
        // Saving is what makes the final stage and messages visible in the map; without it, the
        // changes stay on this copy.
        save(process);
    }

    private void update(String processId, SecurityContentManagementProcessStage stage, String message) {
        // This is a read-modify-write: the object taken from the map has to be saved back, or the
        // new stage and log line are not stored.
        SecurityContentManagementProcess process = getSecurityContentManagementProcess(processId);
        process.setStage(stage);
        process.logProgress(message);
        save(process);
    }

    private void save(SecurityContentManagementProcess process) {
        IMap<String, SecurityContentManagementProcess> map = getMap();
        // The listener puts the process into the map under its request id with a 12-hour time to
        // live. Because each save sets it again, an entry written at POST_SYNCHRONIZATION stays
        // readable for 12 hours after that write.
        process.setResultSynchronizationListener(progress -> map.put(progress.getRequestId(), (SecurityContentManagementProcess) progress, 12, TimeUnit.HOURS));
        process.syncResult();
    }

    private IMap<String, SecurityContentManagementProcess> getMap() {
        // The map is looked up by name on each call, so every caller using this name shares the
        // same entries.
        return hazelcastInstance.getMap(PROCESSES_MAP);
    }
}
