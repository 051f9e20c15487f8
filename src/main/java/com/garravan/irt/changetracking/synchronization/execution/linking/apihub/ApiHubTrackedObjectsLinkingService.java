/*
 * Links each API package touched by the synchronization to the API proxies named in its additional
 * data. Changed packages, or all latest packages on a forced rebuild, become the parents, and the
 * latest non-deleted API proxies of the agent become the targets.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.apihub;

import com.garravan.irt.changetracking.synchronization.execution.linking.LinkByNameSupport;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Links API packages of an API hub to the API proxies they contain.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiHubTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    public void buildLinksBetweenApiPackageAndItsChildren(CttSynchronizationResult synchronizationResult, Agent agent) {
        List<TrackedObject> changedPackages = LinkByNameSupport.getChangedObjects(trackedObjectDao, synchronizationResult, agent,
            EnumSet.of(TrackedObjectType.API_PACKAGE));
        // The returned links are not kept, since the DAO already stored them; with no changed
        // package this returns before any target query.
        LinkByNameSupport.linkByNames(trackedObjectDao, agent, changedPackages, EnumSet.of(TrackedObjectType.API_PROXY));
    }
}
