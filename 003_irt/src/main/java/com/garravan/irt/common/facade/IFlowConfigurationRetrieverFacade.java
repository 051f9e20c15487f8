/*
 * Contract for reading iflow external configurations in two ways: from the database for a tracked
 * object, or from the agent for an iflow id.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface IFlowConfigurationRetrieverFacade {

    List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject trackedObject, boolean isIngoreParetters);


    List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromAgent(String iFlowId, RequestContext requestContext);


    /**
     * Returns a single configuration entry for the profile id rather than a list.
     */
    CpiExternalConfiguration retrieveSapProfileId(String iFlowId, RequestContext requestContext);
}
