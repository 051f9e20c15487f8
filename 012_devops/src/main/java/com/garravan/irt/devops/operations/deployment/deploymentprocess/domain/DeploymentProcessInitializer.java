/*
 * Loads the agent and tracked objects named in a deployment request and stores them on a
 * DeploymentProcess, throwing IllegalArgumentException when either cannot be resolved.
 * initAndValidateProcessData looks up the agent first, so a missing agent stops the run before any
 * tracked object search. Both lookups use the process's organization id.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.execution.DeploymentService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@Slf4j
public class DeploymentProcessInitializer {

    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;

    public void initAndValidateProcessData(DeploymentProcess process) {
        initAgent(process);
        initTrackedObjects(process);
    }

    private void initAgent(DeploymentProcess process) {
        // Passes both the requested agent id and the process's organization id; a null result
        // becomes an exception naming the agent id.
        Agent agent = agentDao.getByIdAndOrganizationId(process.getRequest().getBusinessData().getAgentId(), process.getOrganizationId());
        if (agent == null) {
            throw new IllegalArgumentException(
                String.format("Couldn't find agent by id %s", process.getRequest().getBusinessData().getAgentId())
            );
        }
        process.setAgent(agent);
    }

    private void initTrackedObjects(DeploymentProcess process) {
        DeploymentRequestDto requestBusinessData = process.getRequest().getBusinessData();
        // Restricts the search to the agent, the object types in DeploymentService's ordered list,
        // the requested group ids and alive actual versions. The request's batch SQL session flag
        // goes to the DAO.
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(process.getOrganizationId())
                .agentId(requestBusinessData.getAgentId())
                .objectTypes(DeploymentService.DEPENDENT_OBJECT_TO_DEPLOY_ORDERED)
                .groupIds(requestBusinessData.getTrackedObjectGroupIds())
                .useAliveActualVersion()
                .build(),
            process.getRequest().isUseBatchSqlSession()
        );
        if (foundTrackedObjects.isEmpty()) {
            throw new IllegalArgumentException(
                String.format(
                    "Couldn't find tracked object versions by agent id %s and group ids [%s]",
                    requestBusinessData.getAgentId(), requestBusinessData.getTrackedObjectGroupIds()
                )
            );
        }

        // Expects one found object per requested group id. With 5 ids and 3 objects, the message
        // reports 2 missing. With a duplicated id such as [a, a] and one object found, the sizes
        // differ, the subtraction leaves [a], and the message reports 1.
        if (foundTrackedObjects.size() != requestBusinessData.getTrackedObjectGroupIds().size()) {
            List<String> notFoundTrackedObjectGroupIds = ListUtils.subtract(
                requestBusinessData.getTrackedObjectGroupIds(),
                foundTrackedObjects.stream().map(TrackedObject::getGroupId).toList()
            );
            log.trace(
                "Agent id: {}, group ids used in search: {}",
                requestBusinessData.getAgentId(),
                requestBusinessData.getTrackedObjectGroupIds()
            );
            log.trace("Not found group ids: {}", notFoundTrackedObjectGroupIds);
            throw new IllegalArgumentException(
                String.format(
                    "%d tracked objects were not found by group ids from request. Verify that deleted objects were not selected and try again",
                    requestBusinessData.getTrackedObjectGroupIds().size() - foundTrackedObjects.size()
                )
            );
        }
        // Reached only after both checks pass, so the process never holds a partial result from a
        // failed lookup.
        process.getTrackedObjects().addAll(foundTrackedObjects);
    }

}
