/*
 * Coordinates transport processes across the cluster through two Hazelcast maps: one maps a
 * transport id to the request id of its running process and serves as a lock, the other maps a
 * request id to the TransportProcess state. registerTransportProcess takes the lock with
 * putIfAbsent, builds the process in the VALIDATION stage and stores it with syncResult through a
 * listener that writes it into the results map. getTransportProcess attaches that listener again
 * to each copy it reads. unregisterTransportProcess releases the lock and rewrites the stored
 * result with a 24-hour time to live.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps running transport processes in Hazelcast: the process results by request id, and a lock
 * entry per transport so that only one process runs for a transport at a time. A result stays
 * readable for a day after its process was unregistered.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessManager {

    /**
     * Every cluster member that opens a map under the same name sees the same entries.
     */
    static final String TRANSPORT_PROCESS_MAP = "transportProcessResultsMap";
    static final String TRANSPORT_ID_TO_PROCESS_ID_MAP = "transportIdToTransportProcessIdMap";
    /**
     * This time to live is applied only when a process is unregistered; until then no expiry is
     * set here.
     */
    private static final long RESULT_TTL_HOURS = 24;

    private final HazelcastInstance hazelcastInstance;

    /**
     * Stores a new process for the request. Fails when another process is already registered for
     * the same transport.
     */
    public TransportProcess registerTransportProcess(StartTransportProcessRequest startTransportProcessRequest) {
        IMap<String, String> transportIdToProcessIdMap = hazelcastInstance.getMap(TRANSPORT_ID_TO_PROCESS_ID_MAP);
        String transportId = startTransportProcessRequest.getTransport().getId();
        // putIfAbsent is atomic across the cluster, so of two concurrent requests for one
        // transport only one stores its id; it returns the id already present, or null when this
        // call stored it.
        String runningProcessId = transportIdToProcessIdMap.putIfAbsent(transportId, startTransportProcessRequest.getRequestId());
        // A repeated registration with the same request id passes and builds a fresh process that
        // replaces the stored one.
        if (runningProcessId != null && !runningProcessId.equals(startTransportProcessRequest.getRequestId())) {
            throw new ApplicationException(String.format(
                "Transport %s is already being processed (transport process %s). Wait until it is completed",
                startTransportProcessRequest.getTransport().getTechnicalTransportId(),
                runningProcessId
            ));
        }

        TransportProcess transportProcess = new TransportProcess(startTransportProcessRequest);
        transportProcess.setStage(TransportProcessStage.VALIDATION);
        transportProcess.setAddDateToLog(true);
        transportProcess.logProgress(String.format(
            "%s of transport %s started at %s by %s (%s)",
            startTransportProcessRequest.getTransportProcessType(),
            startTransportProcessRequest.getTransport().getTechnicalTransportId(),
            TransportProcessFinalizer.DATE_FORMAT_FOR_TRACES.format(new Date()),
            startTransportProcessRequest.getCreatorUserName(),
            startTransportProcessRequest.getCreatorUserTechnicalId()
        ));
        // The listener has to be set before syncResult so that this first sync stores the process
        // in the results map.
        attachSynchronizationListener(transportProcess);
        transportProcess.syncResult();
        log.debug("Registered transport process {}", transportProcess.getRequestId());
        return transportProcess;
    }

    /**
     * The returned instance writes itself back to the map on syncResult.
     */
    public Optional<TransportProcess> getTransportProcess(String requestId) {
        // Null is answered with empty without touching the map.
        if (requestId == null) {
            return Optional.empty();
        }
        IMap<String, TransportProcess> transportProcessMap = hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);
        TransportProcess transportProcess = transportProcessMap.get(requestId);
        if (transportProcess != null) {
            // The copy read from the map gets the listener again, so its later updates are written
            // back under the same request id.
            attachSynchronizationListener(transportProcess);
        }
        return Optional.ofNullable(transportProcess);
    }

    public List<String> getIdsOfTransportProcessesInRuntime(String organizationId) {
        IMap<String, TransportProcess> transportProcessMap = hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);
        // Scans every entry of the results map, including finished results still within their time
        // to live; organizationId must not be null.
        return transportProcessMap.entrySet()
            .stream()
            .filter(entry -> organizationId.equals(entry.getValue().getOrganizationId()))
            .map(Map.Entry::getKey)
            .toList();
    }

    public boolean checkIfTransportIsInProcess(String transportId) {
        IMap<String, String> transportIdToProcessIdMap = hazelcastInstance.getMap(TRANSPORT_ID_TO_PROCESS_ID_MAP);
        // True from registration until unregistration, while the lock entry exists.
        return transportIdToProcessIdMap.containsKey(transportId);
    }

    /**
     * Releases the transport for new processes. The process result stays readable until it
     * expires.
     */
    public void unregisterTransportProcess(Transport transport) {
        IMap<String, String> transportIdToProcessIdMap = hazelcastInstance.getMap(TRANSPORT_ID_TO_PROCESS_ID_MAP);
        // Removing the lock lets the next registration for this transport succeed.
        String processId = transportIdToProcessIdMap.remove(transport.getId());
        if (processId != null) {
            IMap<String, TransportProcess> transportProcessMap = hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);
            TransportProcess transportProcess = transportProcessMap.get(processId);
            if (transportProcess != null) {
                // Putting the same value again with a time to live makes the entry expire 24 hours
                // from now; this is the only place an expiry is set.
                transportProcessMap.put(processId, transportProcess, RESULT_TTL_HOURS, TimeUnit.HOURS);
            }
        }
        log.debug("Unregistered transport process {} of transport {}", processId, transport.getId());
    }

    private void attachSynchronizationListener(TransportProcess transportProcess) {
        IMap<String, TransportProcess> transportProcessMap = hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);
        transportProcess.setResultSynchronizationListener(
            progress -> transportProcessMap.put(progress.getRequestId(), (TransportProcess) progress)
        );
    }
}
