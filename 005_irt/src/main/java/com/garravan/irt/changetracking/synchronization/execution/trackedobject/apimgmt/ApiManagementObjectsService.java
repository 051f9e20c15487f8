package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApiManagementObjectsService {

    private final TrackedObjectDao trackedObjectDao;

    public ApiManagementObjectsService(TrackedObjectDao trackedObjectDao) {
        this.trackedObjectDao = trackedObjectDao;
    }

    /**
     * Returns the last versions of the API Management resource objects linked to the specified tracked api proxy object.
     *
     * @param agent                 the agent
     * @param apiProxyTrackedObject the API Proxy Tracked Object
     * @param batchMode             whether the DAO calls run in batch mode
     * @return List of {@link TrackedObject} associated with the specified API Proxy.
     */
    public List<TrackedObject> getInnerTrackedObjectsForApiProxy(Agent agent, TrackedObject apiProxyTrackedObject,
                                                                 boolean batchMode) {
        // Children are looked up by this proxy's object id, not by its group id as in the
        // synchronization service.
        List<String> apiProxyChildIds = trackedObjectDao.getAllChildLinksByObjectId(apiProxyTrackedObject.getId(), batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(apiProxyChildIds);
        // Restricting to resource types and to last versions drops other linked objects and
        // superseded versions of a child.
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getApiManagementResourceObjectTypes());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

}
