/*
 * Tracks MIG update processes in a Hazelcast distributed map, keyed by request id. Registration
 * builds a process from a start request, sets its first stage and progress entry, and attaches a
 * listener that writes the process back into the map under its own request id. It then calls
 * syncResult. Updates fetch the stored process, let a caller-supplied consumer change it,
 * re-attach the same write-back listener and sync again. Reads return a stored process only when
 * its organization id matches the caller's.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.changetracking.migupdateprocess.domain.StartMigUpdateProcessRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MigUpdateProcessManager {

    /**
     * Every method looks up the map by this name, so they all share one distributed map even where
     * the key type is declared differently.
     */
    private static final String MIG_UPDATE_PROCESS_CACHE_MAP = "migUpdateTrackedObjectsResultsMap";

    /**
     * FastDateFormat is thread-safe, so one shared instance can stamp trace messages as
     * day-month-year, 24-hour time and numeric zone offset.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final HazelcastInstance hazelcastInstance;

    /**
     * A null request is logged and yields null instead of an exception, so callers must handle a
     * null result.
     */
    MigUpdateProcess registerNewMigUpdateProcess(StartMigUpdateProcessRequest startMigUpdateProcessRequest) {
        if (!Optional.ofNullable(startMigUpdateProcessRequest).isPresent()) {
            log.debug("StartMigUpdateProcessRequest is empty, registration is skipped");
            return null;
        }
        return createMigUpdateProcessDtoAndSaveToCache(startMigUpdateProcessRequest);
    }

    /**
     * Throws before the consumer runs if the id is null or unknown; otherwise the consumer's
     * changes, made with the given agent, are synced back through the re-attached listener.
     */
    public void updateCachedMigUpdateProcess(String requestId,
                                             BiConsumer<MigUpdateProcess, Agent> migUpdateProcessConsumer, Agent agent) {
        IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);
        MigUpdateProcess migUpdateProcess = retrieveMigUpdateProcess(requestId, migUpdateTrackedObjectsResultsMap);
        migUpdateProcessConsumer.accept(migUpdateProcess, agent);
        setListenerAndSynchronizeResult(migUpdateProcess, migUpdateTrackedObjectsResultsMap);
    }

    /**
     * Same flow as the agent-taking overload, for consumers that need only the process.
     */
    public void updateCachedMigUpdateProcess(String requestId,
                                             Consumer<MigUpdateProcess> migUpdateProcessConsumer) {
        IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);
        MigUpdateProcess migUpdateProcess = retrieveMigUpdateProcess(requestId, migUpdateTrackedObjectsResultsMap);
        migUpdateProcessConsumer.accept(migUpdateProcess);
        setListenerAndSynchronizeResult(migUpdateProcess, migUpdateTrackedObjectsResultsMap);
    }

    /**
     * organizationId must be non-null, since equals is called on it. A missing entry and another
     * organization's entry raise the same exception, so the caller cannot tell them apart.
     * batchMode is only logged here.
     */
    public MigUpdateProcess getMigUpdateProcess(String migUpdateProcessId, String organizationId, boolean batchMode) {
        log.debug("#getMigUpdateProcess: migUpdateProcessId={}, batchMode={}", migUpdateProcessId, batchMode);
        IMap<Object, MigUpdateProcess> migUpdateTrackedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);
        MigUpdateProcess migUpdateProcess = migUpdateTrackedObjectsResultsMap.get(migUpdateProcessId);
        if (null == migUpdateProcess || !organizationId.equals(migUpdateProcess.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find MigUpdateProcess with requestId = %s", migUpdateProcessId));
        }
        return migUpdateProcess;
    }

    /**
     * Changes only the passed object and does not touch the map here. When used inside a consumer
     * given to updateCachedMigUpdateProcess, the syncResult call that follows is what reaches the
     * map.
     */
    public void updateMigUpdateProcess(MigUpdateProcess migUpdateProcess, MigUpdateProcessStage migUpdateProcessStage, String infoMsg) {
        migUpdateProcess.setStage(migUpdateProcessStage);
        migUpdateProcess.logProgress(infoMsg);
    }

    /**
     * The listener uses the progress object's own request id as the key, not the id used for the
     * lookup. It casts that object back to MigUpdateProcess.
     */
    private void setListenerAndSynchronizeResult(MigUpdateProcess migUpdateProcess, IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap) {
        migUpdateProcess.setResultSynchronizationListener(progress ->
                migUpdateTrackedObjectsResultsMap.put(progress.getRequestId(), (MigUpdateProcess) progress)
        );
        migUpdateProcess.syncResult();
    }

    private MigUpdateProcess retrieveMigUpdateProcess(String requestId,
                                                      IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap) {
        // A null id is rejected with IllegalArgumentException before the map is queried. An absent
        // entry gives ApplicationException.
        if (requestId == null) {
            throw new IllegalArgumentException("Request id is null");
        }
        MigUpdateProcess migUpdateProcess = migUpdateTrackedObjectsResultsMap.get(requestId);
        if (!Optional.ofNullable(migUpdateProcess).isPresent()) {
            throw new ApplicationException(String.format("migUpdateProcess with requestId %s doesnt exist", requestId));
        }
        return migUpdateProcess;
    }

    private MigUpdateProcess createMigUpdateProcessDtoAndSaveToCache(StartMigUpdateProcessRequest startMigUpdateProcessRequest) {
        MigUpdateProcess migUpdateProcess = new MigUpdateProcess(startMigUpdateProcessRequest);
        migUpdateProcess.setStage(MigUpdateProcessStage.PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION);

        // The first progress entry records the start time in DATE_FORMAT_FOR_TRACES and the
        // requesting user's name and technical id.
        migUpdateProcess.logProgress(String.format(
                "Started MIG enable all segments and fields at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()), startMigUpdateProcessRequest.getCurrentUserName(),
                startMigUpdateProcessRequest.getCurrentUserTechnicalId())
        );
        migUpdateProcess.setDisplayedName(startMigUpdateProcessRequest.getDisplayedName());

        IMap<Object, MigUpdateProcess> migUpdateTrackedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);
        // This is the same write-back listener that setListenerAndSynchronizeResult attaches, so
        // registration and later updates store the entry under the same key.
        migUpdateProcess.setResultSynchronizationListener(progress ->
                migUpdateTrackedObjectsResultsMap.put(progress.getRequestId(), (MigUpdateProcess) progress)
        );
        migUpdateProcess.syncResult();
        log.debug("Created migUpdate process: {}", migUpdateProcess);
        return migUpdateProcess;
    }
}
