/*
 * Builds the context for synchronizing file transports and CTS child transports of both the ID and
 * ESR kinds, and keeps the change lists found open during that run. The constructor registers
 * those four transport types as related before validating the given type, and the open change list
 * is created on first read so callers can add to it without a null check.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.sap.aii.ib.core.clmgmt.ChangeListData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Used during synchronization of file transports, CTS child transports
 */
@Getter
@Setter
public class ProFileOrCtsChildTransportTypeSynchronizationContext extends ObjectTypeSynchronizationContext {

    private List<ChangeListData> openChangeLists;

    public ProFileOrCtsChildTransportTypeSynchronizationContext(TrackedObjectType objectType, Agent agent, boolean forciblyProcessNotUpdatedObjects) {
        super(objectType, agent, forciblyProcessNotUpdatedObjects);
        getRelatedTypes().addAll(Arrays.asList(
            TrackedObjectType.ID_FILE_TRANSPORT,
            TrackedObjectType.ESR_FILE_TRANSPORT,
            TrackedObjectType.ID_CTS_CHILD_TRANSPORT,
            TrackedObjectType.ESR_CTS_CHILD_TRANSPORT
        ));
        validateObjectType();
    }

    public List<ChangeListData> getOpenChangeLists() {
        // The list is created only here; a null passed to the setter is replaced with a fresh
        // empty list on the next read.
        if (openChangeLists == null) {
            openChangeLists = new ArrayList<>();
        }
        return openChangeLists;
    }

}
