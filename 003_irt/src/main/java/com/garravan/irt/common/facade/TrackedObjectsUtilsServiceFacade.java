/*
 * Contract that initializes CPI iflow configuration for a batch of tracked objects in one agent
 * context and tenant, with an optional forced refresh.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface TrackedObjectsUtilsServiceFacade {

    void initCpiIflowConfiguration(List<TrackedObject> trackedObjects, String agentContextUrl, String tenantId,
                                   boolean isForceRefresh);

}
