/*
 * Polls the CPI message processing log for each monitor id, stores one MonitoredMessage per log
 * entry found, and then attaches a stored payload to messages that still lack one. pollMessages
 * drives both phases: pollMonitor for each id, isolated by try/catch, followed by one
 * downloadPayloadsWhichWereNotDownloadedBefore over all ids. A monitor's lastCollectionDate is
 * both the lower bound of its next query and the value this class advances, so two concurrent
 * polls of the same monitor would read the same window. Payloads are read live from the tenant and
 * saved as compressed blob entries.
 */
package com.garravan.irt.monitoring.service.polling;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.criteria.common.DateCriteria;
import com.garravan.integration.cpi.entity.criteria.common.DateOperator;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

/**
 * Collects the messages of monitored CPI integration objects (iFlows and iFlow chains) from the
 * message processing log API since the last collection, and downloads their inbound payloads (the
 * first traced step). Messages of PI/PO objects reach the application through the IRT module and
 * are not polled.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PollingService {

    /**
     * The page size of the single log query made per monitor and poll; entries beyond it are not
     * read in that call.
     */
    private static final int MAX_MESSAGES_PER_POLL = 1000;
    /**
     * The look-back window used when a monitor has never been collected.
     */
    private static final int FIRST_POLLING_LOOKBACK_HOURS = 24;

    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final MonitoredMessageDao monitoredMessageDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Called by the monitoring polling route with the monitor ids as body.
     */
    public void pollMessages(@Body List<String> integrationObjectMonitorIds, @Header("organizationId") String organizationId) {
        // A failing monitor is logged and the loop moves on, so one bad monitor never stops the
        // others.
        for (String monitorId : integrationObjectMonitorIds) {
            try {
                pollMonitor(monitorId, organizationId);
            } catch (Exception ex) {
                log.error("Polling of integration object monitor {} failed", monitorId, ex);
            }
        }
        // Runs for every given id, including monitors whose poll just failed, so messages left
        // without a payload by earlier calls are tried again.
        downloadPayloadsWhichWereNotDownloadedBefore(integrationObjectMonitorIds, organizationId, false);
    }

    public void downloadPayloadsWhichWereNotDownloadedBefore(List<String> integrationObjectMonitorIds, String organizationId, boolean batchMode) {
        // Each message is tried on its own. A failure is logged at warn level with only the
        // exception text and leaves that message as it was.
        for (MonitoredMessage monitoredMessage : monitoredMessageDao.getWithoutPayloadByIntegrationObjectMonitorIds(integrationObjectMonitorIds, organizationId)) {
            try {
                // batchMode is only handed on to the blob store insert.
                downloadPayload(monitoredMessage, organizationId, batchMode);
            } catch (Exception ex) {
                log.warn("Payload of monitored message {} could not be downloaded: {}", monitoredMessage.getMessageId(), ex.getMessage());
            }
        }
    }

    private void pollMonitor(String monitorId, String organizationId) {
        IntegrationObjectMonitor monitor = integrationObjectMonitorDao.getByIdAndOrganizationId(monitorId, organizationId);
        // A deleted or inactive monitor is skipped without touching its collection date.
        if (monitor == null || !monitor.isActive()) {
            return;
        }
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(monitor.getIntegrationObjectId(), organizationId);
        if (integrationObject == null || integrationObject.getObjectType() == null || !integrationObject.getObjectType().isCpiIFlowRelated()) {
            log.debug("Monitor {} is not a CPI iFlow monitor, its messages come through the IRT module", monitorId);
            return;
        }
        Agent agent = agentDao.getByIdAndOrganizationId(monitor.getAgentId(), organizationId);
        Set<String> iflowNames = resolveIFlowNames(integrationObject);
        // Without an agent or an iFlow name there is nothing to query, and the collection date
        // stays unchanged.
        if (agent == null || iflowNames.isEmpty()) {
            return;
        }
        CpiIntegrationObjectData cpiData = integrationObject.getCpiIntegrationObjectData();
        // The runtime location, when present in the CPI object data, goes into the request
        // context.
        String runtimeLocationId = cpiData != null ? cpiData.getDeserializedAdditionalData().getRuntimeLocationId() : null;
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        // Example: a monitor that was never collected and is polled at 10:00 reads entries logged
        // after 10:00 of the previous day.
        Date since = monitor.getLastCollectionDate() != null
            ? monitor.getLastCollectionDate()
            : DateUtils.addHours(new Date(), -FIRST_POLLING_LOOKBACK_HOURS);
        Filter filter = new Filter();
        filter.setIflowTechnicalNames(iflowNames);
        // GT is strict, so an entry whose LogStart equals since is not fetched again.
        filter.setLogStart(new DateCriteria(since, DateOperator.GT));
        MessageProcessingLogSearchCriteria criteria = new MessageProcessingLogSearchCriteria(
            filter, new OrderBy("LogStart", false), PageConfig.create(MAX_MESSAGES_PER_POLL, 0));
        // Starts at since, so a poll that finds nothing writes back the same date. After a first
        // empty poll, the stored date is the start of the look-back window.
        Date lastLogStart = since;
        for (MessageProcessingLog mpl : messageProcessingLogClient.getMessageProcessingLogsByCriteria(requestContext, criteria).items()) {
            MonitoredMessage monitoredMessage = new MonitoredMessage();
            monitoredMessage.setId(UUID.randomUUID().toString());
            monitoredMessage.setOrganizationId(organizationId);
            monitoredMessage.setAgentId(agent.getId());
            monitoredMessage.setIntegrationObjectMonitorId(monitor.getId());
            monitoredMessage.setMessageId(mpl.getMessageGuid());
            monitoredMessage.setStatus(mpl.getStatus());
            monitoredMessage.setStartTime(mpl.getLogStart());
            monitoredMessage.setEndTime(mpl.getLogEnd());
            // Every entry gets a fresh id; the message guid is kept separately as messageId.
            monitoredMessageDao.insert(monitoredMessage);
            // lastLogStart becomes the latest LogStart seen, whatever the order of the items. For
            // example, since 09:00 with entries at 09:12 and 09:05 gives 09:12.
            if (mpl.getLogStart() != null && mpl.getLogStart().after(lastLogStart)) {
                lastLogStart = mpl.getLogStart();
            }
        }
        // Written only after all inserts. An exception before this point leaves the old date, and
        // the next poll reads the same window again.
        monitor.setLastCollectionDate(lastLogStart);
        integrationObjectMonitorDao.update(monitor);
    }

    /**
     * Builds the iFlow name filter: chain names first, then the object's technical name or, if
     * that is blank, the name of its tracked object. The LinkedHashSet drops repeats and keeps
     * that order. An object without CPI data gives an empty set.
     */
    private Set<String> resolveIFlowNames(IntegrationObject integrationObject) {
        Set<String> iflowNames = new LinkedHashSet<>();
        CpiIntegrationObjectData cpiData = integrationObject.getCpiIntegrationObjectData();
        if (cpiData == null) {
            return iflowNames;
        }
        if (cpiData.getIflowChainTechnicalNames() != null) {
            iflowNames.addAll(cpiData.getIflowChainTechnicalNames());
        }
        if (StringUtils.isNotBlank(cpiData.getTechnicalName())) {
            iflowNames.add(cpiData.getTechnicalName());
        } else if (cpiData.getDeserializedAdditionalData().getTrackedObjectId() != null) {
            TrackedObject trackedObject = trackedObjectDao.getById(cpiData.getDeserializedAdditionalData().getTrackedObjectId());
            if (trackedObject != null) {
                iflowNames.add(trackedObject.getName());
            }
        }
        return iflowNames;
    }

    private void downloadPayload(MonitoredMessage monitoredMessage, String organizationId, boolean batchMode) {
        Agent agent = agentDao.getByIdAndOrganizationId(monitoredMessage.getAgentId(), organizationId);
        if (agent == null) {
            return;
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<MessageProcessingLogRun> runs = messageProcessingLogClient.getRunsMetadata(requestContext, monitoredMessage.getMessageId());
        // With no runs the message stays without a payload.
        if (runs.isEmpty()) {
            return;
        }
        // The last listed run is the one treated as the message's first run, so the payload comes
        // from that run.
        MessageProcessingLogRun firstRun = runs.getLast();
        for (MessageProcessingLogRunStep step : messageProcessingLogClient.getRunSteps(requestContext, firstRun.getId())) {
            // The child count is the key of the trace payload request, so steps without one are
            // passed over.
            if (step.getChildCount() == null) {
                continue;
            }
            byte[] payload = messageProcessingLogClient.getTraceMessagePayload(requestContext, firstRun.getId(), step.getChildCount());
            // Steps without a traced payload are skipped; if no step has one, nothing is stored.
            if (payload == null) {
                continue;
            }
            BlobStoreEntry payloadEntry = new BlobStoreEntry();
            payloadEntry.setId(UUID.randomUUID().toString());
            payloadEntry.setOrganizationId(organizationId);
            payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
            payloadEntry.setCreationDate(new Date());
            payloadEntry.setPayload(payload);
            // The message id is set as the entry name before serializeAdditionalData so that the
            // serialized data includes it. Compression follows once the payload is in place.
            payloadEntry.getDeserializedAdditionalData().setName(monitoredMessage.getMessageId());
            payloadEntry.serializeAdditionalData();
            payloadEntry.compressSuppressingIOException();
            // The blob is inserted before the message refers to its id.
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            monitoredMessage.setPayloadId(payloadEntry.getId());
            monitoredMessageDao.update(monitoredMessage);
            // Only the first step with a payload is stored, so a message gets at most one payload
            // entry per call.
            return;
        }
    }
}
