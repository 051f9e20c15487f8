/*
 * Drives resend and cancel actions on the adapter message monitor for alerts raised through an
 * agent. Each method loads the alert by id within the agent's organization, casts its metadata to
 * ProAlertMetadata and works with the message key stored there. reprocessMessage runs a
 * retry-bounded resend for a stored Reprocess record, then updates or removes that record.
 * resendMessage and cancelMessage first resolve the agent by id and organization, and throw
 * ApplicationException when the agent or the message metadata is missing. Connection properties
 * for every remote call are derived from the agent.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ProSupportToolService {

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final AgentMapper agentMapper;
    private final ReprocessMapper reprocessMapper;
    private final AlertSearchService alertSearchService;

    public ProSupportToolService(AdapterMessageMonitorClient adapterMessageMonitorClient,
                                 AgentMapper agentMapper,
                                 ReprocessMapper reprocessMapper,
                                 AlertSearchService alertSearchService) {
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.agentMapper = agentMapper;
        this.reprocessMapper = reprocessMapper;
        this.alertSearchService = alertSearchService;
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so the retry counter update or the record
     * deletion commits on its own, and a failure while handling one record rolls back only that
     * record's work.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void reprocessMessage(Agent agent, Reprocess reprocess) {
        Alert alert = alertSearchService.getAlertById(reprocess.getMsgId(), agent.getOrganizationId(), false);
        // The alert's metadata must be a ProAlertMetadata; without message metadata there is no
        // status, and the record is deleted.
        ProAlertMetadata alertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();
        ProAlertMetadata.MessageMetadata messageMetadata = alertMetadata.getMessageMetadata();
        String status = messageMetadata != null ? messageMetadata.getStatus() : null;
        // Resends only while the counter is below the limit. With retries 2 and max 3 the message
        // is resent and retries becomes 3. On the next call 3 < 3 fails and the record is deleted,
        // as it is for any status other than systemError.
        if ("systemError".equals(status) && reprocess.getRetries() < reprocess.getMaxReprocessRetries()) {
            adapterMessageMonitorClient.resendMessages(
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                alertMetadata.getMessageMetadata().getMessageKey()
            );
            // The counter is raised only after resendMessages returns, so an exception from the
            // client leaves retries and the stored record unchanged.
            reprocess.setRetries(reprocess.getRetries() + 1);
            reprocessMapper.update(reprocess);
            log.debug("Reprocess is finished for {}", reprocess);
        } else {
            log.debug("Deleting reprocess object: {}, status: {}", reprocess, status);
            reprocessMapper.deleteById(reprocess.getId());
        }
    }

    public void resendMessage(String alertId, String agentId, String organizationId) {
        log.debug("#resendMessage(String alertId, String agentId, String organizationId): {}, {}, {}", alertId, agentId, organizationId);
        if (agentId == null) {
            throw new ApplicationException("Agent Id should not be null");
        }
        // The lookup is scoped by organization, so an agent id belonging to another organization
        // yields null and the exception below.
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Couldn't find agent with id %s", agentId));
        }
        Alert alert = alertSearchService.getAlertById(alertId, agent.getOrganizationId(), false);
        ProAlertMetadata alertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();
        // A null metadata block and a null, empty or whitespace-only key all lead to the exception
        // in the else branch; only a usable key reaches the monitor.
        if (alertMetadata.getMessageMetadata() != null && !StringUtils.isBlank(alertMetadata.getMessageMetadata().getMessageKey())) {
            adapterMessageMonitorClient.resendMessages(
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                alertMetadata.getMessageMetadata().getMessageKey()
            );
        } else {
            throw new ApplicationException(String.format("Alert %s doesn't have message metadata and can't be resent.", alertId));
        }
    }

    public void cancelMessage(String alertId, String agentId, String organizationId) {
        log.debug("#cancelMessage(String alertId, String agentId, String organizationId): {}, {}, {}", alertId, agentId, organizationId);
        if (agentId == null) {
            throw new ApplicationException("Agent Id should not be null");
        }
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        Alert alert = alertSearchService.getAlertById(alertId, agent.getOrganizationId(), false);
        ProAlertMetadata alertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();
        ProAlertMetadata.MessageMetadata messageMetadata = alertMetadata.getMessageMetadata();
        if (messageMetadata != null && !StringUtils.isBlank(messageMetadata.getMessageKey())) {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // Exactly-once-in-order messages are failed through a dedicated call, chosen by
            // comparing the QoS string with the enum's short name. Any other QoS value, including
            // null, goes to the list-based cancel with a single key.
            if (ProcessingType.EXACTLY_ONCE_IN_ORDER.getShortName().equals(messageMetadata.getQualityOfService())) {
                adapterMessageMonitorClient.failEoioMessage(connectionProperties, messageMetadata.getMessageKey());
            } else {
                adapterMessageMonitorClient.cancelMessages(connectionProperties, Collections.singletonList(messageMetadata.getMessageKey()));
            }
        } else {
            throw new ApplicationException(String.format("Alert %s doesn't have message metadata and can't be cancelled.", alertId));
        }
    }
}
