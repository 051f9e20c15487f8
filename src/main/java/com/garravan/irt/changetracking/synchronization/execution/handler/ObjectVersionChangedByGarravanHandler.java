/*
 * Two sides of one mechanism. insert stores a record of a change the application made, and the
 * check method consumes those records while a tracked object is synchronized. The check rewrites
 * changeBy only on the passed object; it does not save that object itself.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Remembers object versions that the application itself produced on a remote system, and during
 * synchronization attributes such a version to the user who triggered it instead of the technical
 * user that the remote system reports.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ObjectVersionChangedByGarravanHandler {

    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;

    public void insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        // An id that is already set is kept; otherwise a random UUID is assigned, so callers may
        // leave the id empty.
        if (objectVersionChangedByGarravan.getId() == null) {
            objectVersionChangedByGarravan.setId(UUID.randomUUID().toString());
        }
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, false);
    }

    /**
     * A record of the same agent, type and name whose change date equals the version's last change
     * date marks the version as made through the application: the version gets the recorded
     * user as changeBy, and the consumed records are removed.
     */
    public void checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        // organizationId and batchMode are passed through to the DAO, and batchMode also applies
        // to the delete at the end.
        List<ObjectVersionChangedByGarravan> records = objectVersionChangedByGarravanDao.selectByAgentIdObjectTypeAndName(
            organizationId, trackedObject.getAgentId(), trackedObject.getObjectType(), trackedObject.getName(), batchMode);
        if (records.isEmpty()) {
            return;
        }
        List<ObjectVersionChangedByGarravan> matchingRecords = records.stream()
            .filter(record -> record.getLastChangeDate() == null || trackedObject.getLastChangeDate() == null
                || Objects.equals(record.getLastChangeDate().getTime(), trackedObject.getLastChangeDate().getTime()))
            .toList();
        if (matchingRecords.isEmpty()) {
            return;
        }
        // The record that comes last in the DAO's returned order supplies the user.
        ObjectVersionChangedByGarravan latestRecord = matchingRecords.get(matchingRecords.size() - 1);
        log.debug("{} {} was changed through the application by {}", trackedObject.getObjectType(), trackedObject.getName(), latestRecord.getUserTechnicalId());
        trackedObject.setChangeBy(latestRecord.getUserTechnicalId());
        // Every matching record is deleted, not just the one that was used, so one change is
        // attributed only once. Records that do not match stay for later versions.
        objectVersionChangedByGarravanDao.deleteByIds(matchingRecords.stream().map(AbstractEntity::getId).toList(), batchMode);
    }
}
