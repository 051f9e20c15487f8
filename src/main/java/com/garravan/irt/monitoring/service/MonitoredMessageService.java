/*
 * Serves read access to the monitored messages stored by polling, always within one organization.
 * getMonitoredMessagesByFilter sorts and pages in memory after the DAO search, so the total it
 * reports covers all matches. getCpiMonitoredMessageRunSteps loads the stored message through
 * getMonitoredMessageById and resolves its agent. It then calls the tenant's message processing
 * log twice: once for the runs of the message id, and once for the steps of the first listed run,
 * mapping each step into a CpiMonitoredMessageRunStep.
 */
package com.garravan.irt.monitoring.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.response.GetMonitoredMessagesByFilterResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads the monitored messages collected for integration object monitors; the run steps of a CPI
 * message are read live from the tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MonitoredMessageService {

    private final MonitoredMessageDao monitoredMessageDao;
    private final AgentDao agentDao;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final RequestContextCreationService requestContextCreationService;

    public MonitoredMessage getMonitoredMessageById(String monitoredMessageId, String organizationId) {
        MonitoredMessage monitoredMessage = monitoredMessageDao.getByIdAndOrganizationId(monitoredMessageId, organizationId);
        if (monitoredMessage == null) {
            throw new ApplicationException(String.format("Cannot find monitored message with id %s", monitoredMessageId));
        }
        return monitoredMessage;
    }

    /**
     * Newest messages first; one page when the filter asks for paging.
     */
    public GetMonitoredMessagesByFilterResponse getMonitoredMessagesByFilter(MonitoredMessageFilter filter) {
        // The list is copied so that sorting never touches the list the DAO returned.
        List<MonitoredMessage> messages = new ArrayList<>(monitoredMessageDao.searchByFilter(filter));
        // Sorts descending by start time; messages without a start time go to the end.
        messages.sort(Comparator.comparing(MonitoredMessage::getStartTime, Comparator.nullsLast(Comparator.reverseOrder())));
        // The skip is clamped to 0..size. A negative skip starts at 0, and a skip beyond the end
        // gives an empty page rather than an exception.
        int from = Math.min(Math.max(filter.getCountOfSkippedObjects(), 0), messages.size());
        // A page size of 0 or less means no paging. Example: 25 matches, skip 20, page 10 give
        // from 20 and to min(30, 25) = 25, so 5 messages are returned with a total of 25.
        int to = filter.getCountOfObjectsOnPage() > 0 ? Math.min(from + filter.getCountOfObjectsOnPage(), messages.size()) : messages.size();
        // subList is a view, so it is copied before it leaves the method.
        return new GetMonitoredMessagesByFilterResponse(messages.size(), new ArrayList<>(messages.subList(from, to)));
    }

    /**
     * The steps of the latest run of the CPI message, in processing order.
     */
    public List<CpiMonitoredMessageRunStep> getCpiMonitoredMessageRunSteps(String monitoredMessageId, String organizationId) {
        MonitoredMessage monitoredMessage = getMonitoredMessageById(monitoredMessageId, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(monitoredMessage.getAgentId(), organizationId);
        // A missing agent and a non-CPI agent get the same error.
        if (agent == null || !Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException("Run steps are available only for messages of CPI agents");
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<MessageProcessingLogRun> runs = messageProcessingLogClient.getRunsMetadata(requestContext, monitoredMessage.getMessageId());
        // A message the tenant doesn't list any runs for yields an empty list, not an error.
        if (runs.isEmpty()) {
            return new ArrayList<>();
        }
        List<CpiMonitoredMessageRunStep> runSteps = new ArrayList<>();
        for (MessageProcessingLogRunStep step : messageProcessingLogClient.getRunSteps(requestContext, runs.getFirst().getId())) {
            CpiMonitoredMessageRunStep runStep = new CpiMonitoredMessageRunStep();
            // The id joins the run id and the child count with a slash; for example, run R1 with
            // child count 3 gives R1/3.
            runStep.setId(step.getRunId() + "/" + step.getChildCount());
            runStep.setMonitoredMessageId(monitoredMessageId);
            runStep.setModelStepId(step.getModelStepId());
            runStep.setStepId(step.getStepId());
            // The child count is stored as text, and a null count stays null instead of becoming
            // "null".
            runStep.setChildCount(step.getChildCount() != null ? String.valueOf(step.getChildCount()) : null);
            runStep.setActivity(step.getActivity());
            runStep.setStatus(step.getStatus());
            runStep.setStepStart(step.getStepStart());
            runStep.setStepStop(step.getStepStop());
            runSteps.add(runStep);
        }
        return runSteps;
    }
}
