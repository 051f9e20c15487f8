/*
 * Stores and loads DeploymentProcess objects in a named Hazelcast IMap keyed by request id. Every
 * write uses the same 12-hour time-to-live, and each put restarts that period, so a process that
 * keeps changing stays stored. register also installs a listener on the process that puts it again
 * whenever its result synchronization fires. save is the explicit write the pipeline services call
 * after changing the stage or messages.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps deployment processes in a Hazelcast map (12 hours after the last change), so every node
 * and every pipeline step sees the same state. Bean "deploymentProcessManager" is called by name
 * from DeploymentProcessPipeline.
 */
@Slf4j
@Service("deploymentProcessManager")
@RequiredArgsConstructor
public class DeploymentProcessManager {

    private static final String PROCESSES_MAP = "deploymentProcessesMap";

    private final HazelcastInstance hazelcastInstance;

    public DeploymentProcess getProcess(String processId) {
        DeploymentProcess process = getMap().get(processId);
        if (process == null) {
            // Unlike isRegistered, an absent id is an error here, so callers check isRegistered
            // first when the process may be missing.
            throw new ApplicationException(String.format("Cannot find deployment process with id = %s", processId));
        }
        return process;
    }

    public boolean isRegistered(String processId) {
        // Short-circuits on null, so a null id reports as unregistered without a map lookup.
        return processId != null && getMap().containsKey(processId);
    }

    /**
     * Stores the process and keeps storing it on every later progress change.
     */
    public void register(DeploymentProcess process) {
        IMap<String, DeploymentProcess> map = getMap();
        // The listener puts the process again under its own request id with a fresh 12-hour
        // period, so progress changes reach the map without an explicit save.
        process.setResultSynchronizationListener(progress -> map.put(progress.getRequestId(), (DeploymentProcess) progress, 12, TimeUnit.HOURS));
        map.put(process.getRequestId(), process, 12, TimeUnit.HOURS);
    }

    public void save(DeploymentProcess process) {
        getMap().put(process.getRequestId(), process, 12, TimeUnit.HOURS);
    }

    private IMap<String, DeploymentProcess> getMap() {
        return hazelcastInstance.getMap(PROCESSES_MAP);
    }
}
