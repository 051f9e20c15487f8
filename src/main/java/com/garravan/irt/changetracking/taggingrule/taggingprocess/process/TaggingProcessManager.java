/*
 * Registry of tagging processes, held in a Hazelcast IMap under TAGGING_PROCESSES_MAP.
 * registerTaggingProcess writes a new process. The id-only getTaggingProcess attaches a listener
 * so that syncResult writes changes back. updateTaggingProcess combines the two under the map's
 * per-key lock. Every write stores the entry with a 12-hour time to live.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.common.exception.ApplicationException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps TaggingProcess state in a Hazelcast map keyed by process id. Reads return copies, so
 * every change is written back through the result synchronization listener.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingProcessManager {

    static final String TAGGING_PROCESSES_MAP = "taggingProcessesMap";

    private final HazelcastInstance hazelcastInstance;

    public TaggingProcess registerTaggingProcess(TaggingProcess taggingProcess) {
        IMap<String, TaggingProcess> taggingProcessesMap = getMap();
        // Each put renews the 12-hour lifetime, so an entry expires 12 hours after its last
        // change, not 12 hours after the start.
        taggingProcess.setResultSynchronizationListener(progress -> taggingProcessesMap.put(progress.getRequestId(), (TaggingProcess) progress, 12, TimeUnit.HOURS));
        // This writes the initial state. Until then the process is not in the map, and lookups by
        // its id throw.
        taggingProcess.syncResult();
        log.debug("Tagging process is registered: {}", taggingProcess.getRequestId());
        return taggingProcess;
    }

    /**
     * Scans every entry in the map. Because nothing here removes entries, processes that are
     * COMPLETED or FAILED are returned too, until their entries expire.
     */
    public List<String> getIdsOfTaggingProcessesInRuntime(String organizationId) {
        return getMap().values().stream()
            .filter(taggingProcess -> organizationId.equals(taggingProcess.getOrganizationId()))
            .map(TaggingProcess::getRequestId)
            .toList();
    }

    /**
     * A process of another organization is reported as not found.
     */
    public TaggingProcess getTaggingProcess(String taggingProcessId, String organizationId, boolean batchMode) {
        log.debug("#getTaggingProcess: taggingProcessId={}, batchMode={}", taggingProcessId, batchMode);
        // No listener is attached here, so calling syncResult on the returned object does not
        // write it back. batchMode is only logged.
        TaggingProcess taggingProcess = getMap().get(taggingProcessId);
        // An unknown id and an id from another organization fail in the same way, so the caller
        // cannot tell the two apart.
        if (taggingProcess == null || !organizationId.equals(taggingProcess.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find tagging process with id = %s", taggingProcessId));
        }
        return taggingProcess;
    }

    public TaggingProcess getTaggingProcess(String taggingProcessId) {
        TaggingProcess taggingProcess = getMap().get(taggingProcessId);
        if (taggingProcess == null) {
            throw new ApplicationException(String.format("Cannot find tagging process with id = %s", taggingProcessId));
        }
        IMap<String, TaggingProcess> taggingProcessesMap = getMap();
        // Attaching the listener on every read is what lets updateTaggingProcess and other callers
        // persist their changes through syncResult.
        taggingProcess.setResultSynchronizationListener(progress -> taggingProcessesMap.put(progress.getRequestId(), (TaggingProcess) progress, 12, TimeUnit.HOURS));
        return taggingProcess;
    }

    /**
     * Applies the change under the process key lock and stores the result.
     */
    public TaggingProcess updateTaggingProcess(String taggingProcessId, Consumer<TaggingProcess> taggingProcessConsumer) {
        IMap<String, TaggingProcess> taggingProcessesMap = getMap();
        // The lock is per key, so updates of different processes do not wait for each other.
        // Without it, two agents finishing together could each read the same state, and the second
        // put would drop the first agent from the finished set.
        taggingProcessesMap.lock(taggingProcessId);
        try {
            TaggingProcess taggingProcess = getTaggingProcess(taggingProcessId);
            taggingProcessConsumer.accept(taggingProcess);
            // The change is stored while the lock is still held, so the next updater reads it.
            taggingProcess.syncResult();
            return taggingProcess;
        } finally {
            taggingProcessesMap.unlock(taggingProcessId);
        }
    }

    private IMap<String, TaggingProcess> getMap() {
        return hazelcastInstance.getMap(TAGGING_PROCESSES_MAP);
    }
}
