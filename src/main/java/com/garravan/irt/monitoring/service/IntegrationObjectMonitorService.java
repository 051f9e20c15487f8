/*
 * Manages the monitor records that tie an integration object to its agent within an organization,
 * and pushes PI/PO monitors into scenario preparation. Every lookup is scoped by organization id.
 * Create checks the object and looks for duplicates before inserting. Update and delete first load
 * the monitor through getExistingMonitor, so a missing or foreign id fails with
 * ApplicationException before anything is written. addModulesAndReturnRequestId reads monitors the
 * same way, builds one add-module request per eligible object and sends them all in one Camel
 * exchange.
 */
package com.garravan.irt.monitoring.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.monitoring.dto.request.CreateIntegrationObjectMonitorRequest;
import com.garravan.irt.monitoring.dto.request.UpdateIntegrationObjectMonitorRequest;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.ScenarioPreparationRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Integration objects whose messages are monitored. PI/PO objects are monitored through the IRT
 * adapter module, which addModulesAndReturnRequestId puts into their scenarios through the
 * scenario preparation route.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectMonitorService {

    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final UserSearchService userSearchService;
    /**
     * Used only to hand the scenario preparation request to the Camel route.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * No validation happens here; both ids pass straight to the DAO.
     */
    public List<IntegrationObjectMonitor> getIntegrationObjectMonitors(String agentId, String organizationId) {
        return integrationObjectMonitorDao.getByAgentIdAndOrganizationId(agentId, organizationId);
    }

    @Transactional
    public IntegrationObjectMonitor createIntegrationObjectMonitor(CreateIntegrationObjectMonitorRequest request, String organizationId) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(request.getIntegrationObjectId(), organizationId);
        if (integrationObject == null) {
            throw new ApplicationException(String.format("Cannot find integration object with id %s", request.getIntegrationObjectId()));
        }
        // The agent id in the request is optional. When it is given it must equal the object's own
        // agent, and the monitor always takes the object's agent id, not the request's.
        if (request.getAgentId() != null && !request.getAgentId().equals(integrationObject.getAgentId())) {
            throw new ApplicationException("Integration object doesn't belong to the agent");
        }
        // Duplicates are found by scanning all monitors of the object's agent in the organization,
        // so this method never creates a second monitor for the same integration object.
        boolean alreadyMonitored = integrationObjectMonitorDao.getByAgentIdAndOrganizationId(integrationObject.getAgentId(), organizationId).stream()
            .anyMatch(monitor -> integrationObject.getId().equals(monitor.getIntegrationObjectId()));
        if (alreadyMonitored) {
            throw new ApplicationException(String.format("Integration object %s is already monitored", integrationObject.getTitle()));
        }
        IntegrationObjectMonitor monitor = new IntegrationObjectMonitor();
        // The id is generated here, not by the DAO, so the returned monitor already carries it.
        monitor.setId(UUID.randomUUID().toString());
        monitor.setOrganizationId(organizationId);
        monitor.setAgentId(integrationObject.getAgentId());
        monitor.setIntegrationObjectId(integrationObject.getId());
        monitor.setActive(request.isActive());
        monitor.setCreationDate(new Date());
        integrationObjectMonitorDao.insert(monitor);
        return monitor;
    }

    @Transactional
    public void updateIntegrationObjectMonitor(UpdateIntegrationObjectMonitorRequest request, String organizationId) {
        IntegrationObjectMonitor monitor = getExistingMonitor(request.getId(), organizationId);
        // Only the active flag changes; every other field keeps its stored value.
        monitor.setActive(request.isActive());
        integrationObjectMonitorDao.update(monitor);
    }

    @Transactional
    public void deleteIntegrationObjectMonitor(String id, String organizationId) {
        // Called only for its exception. deleteById takes no organization id, so this scoped
        // lookup is what keeps a caller from deleting another organization's monitor.
        getExistingMonitor(id, organizationId);
        integrationObjectMonitorDao.deleteById(id);
    }

    /**
     * Adds the IRT module to the PI/PO scenarios of the monitors (other objects are skipped).
     *
     * @return the id of the scenario preparation request
     */
    public String addModulesAndReturnRequestId(List<String> integrationObjectMonitorIds, String organizationId) {
        ScenarioUpdateRequestList scenarioUpdateRequests = new ScenarioUpdateRequestList();
        for (String monitorId : integrationObjectMonitorIds) {
            // An unknown monitor id throws and aborts the whole batch. A monitor whose object is
            // gone, has no PI/PO data or is not primarily a PI/PO object is skipped silently.
            IntegrationObjectMonitor monitor = getExistingMonitor(monitorId, organizationId);
            IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(monitor.getIntegrationObjectId(), organizationId);
            if (integrationObject == null || integrationObject.getProObjectDataId() == null || !integrationObject.checkIfProObjectIsPrimary()) {
                continue;
            }
            ProIntegrationObjectData proData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            AddProModuleRequest addModuleRequest = new AddProModuleRequest();
            addModuleRequest.setAgentId(integrationObject.getAgentId());
            addModuleRequest.setIntegrationObjectId(integrationObject.getId());
            // Every request asks for the change list to be activated.
            addModuleRequest.setActivateChangeList(true);
            // Without PI/PO object data the password-channel flag is left at the request's
            // default.
            if (proData != null) {
                addModuleRequest.setUpdateChannelsWithPassword(proData.getDeserializedAdditionalData().getUpdateChannelsWithPassword());
            }
            scenarioUpdateRequests.add(addModuleRequest);
        }
        // Also reached when the id list itself is empty.
        if (scenarioUpdateRequests.isEmpty()) {
            throw new ApplicationException("None of the monitored objects is a PI/PO scenario that takes modules");
        }
        // The id is made here and sent as a header, so the caller can match later results of the
        // route to the returned value.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        headers.put("executedBy", userSearchService.retrieveCurrentUserTechnicalId(false));
        headers.put("manualRequest", true);
        headers.put("batchMode", false);
        ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
        scenarioPreparationRequest.setRequests(scenarioUpdateRequests);
        // InOut makes this a request-reply exchange: the call waits for the route to finish before
        // the id is returned, and a failure in the route is rethrown by the template.
        producerTemplate.sendBodyAndHeaders("direct:integrationScenarioPreparationRoute", ExchangePattern.InOut, scenarioPreparationRequest, headers);
        return requestId;
    }

    /**
     * A shared existence check scoped to the organization. It returns the loaded monitor so that
     * callers can change and save it.
     */
    private IntegrationObjectMonitor getExistingMonitor(String id, String organizationId) {
        IntegrationObjectMonitor monitor = integrationObjectMonitorDao.getByIdAndOrganizationId(id, organizationId);
        if (monitor == null) {
            throw new ApplicationException(String.format("Cannot find integration object monitor with id %s", id));
        }
        return monitor;
    }
}
