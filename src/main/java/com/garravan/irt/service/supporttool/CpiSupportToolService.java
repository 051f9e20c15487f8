package com.garravan.irt.service.supporttool;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.service.supporttool.dto.ResendCpiMessageResponse;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Resends failed CPI messages of alerts: the restart payload logged with the failed message is
 * posted again to the HTTPS sender endpoint of its iFlow.
 */
@Slf4j
@Service
public class CpiSupportToolService {

    static final String MPL_ID_HEADER = "SAP_MessageProcessingLogID";
    static final String CORRELATION_ID_HEADER = "SAP_MplCorrelationId";

    private final AlertSearchService alertSearchService;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ReprocessMapper reprocessMapper;
    private final RequestContextCreationService requestContextCreationService;
    private final HttpClientsFactory httpClientsFactory;

    public CpiSupportToolService(AlertSearchService alertSearchService,
                                 AgentDao agentDao,
                                 TrackedObjectDao trackedObjectDao,
                                 BlobStoreEntryDao blobStoreEntryDao,
                                 ReprocessMapper reprocessMapper,
                                 RequestContextCreationService requestContextCreationService,
                                 @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        this.alertSearchService = alertSearchService;
        this.agentDao = agentDao;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.reprocessMapper = reprocessMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Resends the message of the reprocess entry while it failed and retries are left; otherwise the
     * entry is removed. Each attempt runs in its own transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void reprocessMessage(Agent agent, Reprocess reprocess) {
        Alert alert = alertSearchService.getAlertById(reprocess.getMsgId(), agent.getOrganizationId(), false);
        CpiAlertMetadata alertMetadata = alert == null ? null : (CpiAlertMetadata) alert.getConcreteAlertMetadata();
        String status = alertMetadata != null && alertMetadata.getMessageMetadata() != null ? alertMetadata.getMessageMetadata().getStatus() : null;
        if (("FAILED".equals(status) || Alert.CPI_RETRY_MESSAGE_STATUS.equals(status)) && reprocess.getRetries() < reprocess.getMaxReprocessRetries()) {
            ResendCpiMessageResponse response = resend(agent, alert, alertMetadata);
            if (StringUtils.isNotBlank(response.getCustomErrorMessage())) {
                throw new ApplicationException(response.getCustomErrorMessage());
            }
            reprocess.setRetries(reprocess.getRetries() + 1);
            reprocessMapper.update(reprocess);
            log.debug("Reprocess is finished for {}", reprocess);
        } else {
            log.debug("Deleting reprocess object: {}, status: {}", reprocess, status);
            reprocessMapper.deleteById(reprocess.getId());
        }
    }

    public ResendCpiMessageResponse resendMessage(String alertId, String organizationId) {
        log.debug("#resendMessage: alertId={}, organizationId={}", alertId, organizationId);
        Alert alert = alertSearchService.getAlertById(alertId, organizationId, false);
        if (alert == null) {
            throw new ApplicationException(String.format("Cannot find alert with id %s", alertId));
        }
        if (!(alert.getConcreteAlertMetadata() instanceof CpiAlertMetadata alertMetadata)) {
            throw new ApplicationException(String.format("Alert %s is not a CPI alert", alertId));
        }
        String agentId = alert.getDeserializedAdditionalData().getAgentId();
        Agent agent = agentId == null ? null : agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Couldn't find agent of alert %s", alertId));
        }
        return resend(agent, alert, alertMetadata);
    }

    private ResendCpiMessageResponse resend(Agent agent, Alert alert, CpiAlertMetadata alertMetadata) {
        ResendCpiMessageResponse response = new ResendCpiMessageResponse();
        CpiAlertMetadata.MessageMetadata messageMetadata = alertMetadata.getMessageMetadata();
        if (messageMetadata == null || !messageMetadata.isRestartable() || StringUtils.isBlank(messageMetadata.getRestartPayloadAttachmentId())) {
            response.setCustomErrorMessage(String.format("Alert %s has no restart payload and can't be resent.", alert.getId()));
            return response;
        }
        String iflowName = alertMetadata.getScenarioMetadata() != null ? alertMetadata.getScenarioMetadata().getIntegrationFlowName() : null;
        SenderMetadata senderMetadata = findHttpsSender(agent, iflowName);
        if (senderMetadata == null) {
            response.setCustomErrorMessage(String.format("IFlow %s has no HTTPS sender, the message can't be resent.", iflowName));
            return response;
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(messageMetadata.getRestartPayloadAttachmentId(), agent.getOrganizationId());
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            response.setCustomErrorMessage(String.format("Restart payload of alert %s is not available.", alert.getId()));
            return response;
        }

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        requestContext.setCsrfProtected(senderMetadata.isCsrfProtected());
        String url = StringUtils.removeEnd(StringUtils.defaultIfBlank(requestContext.getRuntimeUrl(), requestContext.resolveWebApiBaseUrl()), "/")
            + "/http" + StringUtils.prependIfMissing(senderMetadata.getUrl(), "/");
        HttpHeaders headers = new HttpHeaders();
        if (StringUtils.isNotBlank(messageMetadata.getApplicationMessageId())) {
            headers.set("SAP_ApplicationID", messageMetadata.getApplicationMessageId());
        }
        try {
            ResponseEntity<String> httpResponse = new MessageSenderFactory(httpClientsFactory, requestContext)
                .createMessageSender()
                .sendMessage(requestContext, url, HttpMethod.POST, new HttpEntity<>(payloadEntry.getDecompressedPayload(), headers));
            response.setBody(httpResponse.getBody());
            response.setHttpStatus(httpResponse.getStatusCode());
            response.setMessageProcessingLogId(httpResponse.getHeaders().getFirst(MPL_ID_HEADER));
            response.setCorrelationId(httpResponse.getHeaders().getFirst(CORRELATION_ID_HEADER));
        } catch (HttpStatusCodeException ex) {
            response.setBody(ex.getResponseBodyAsString());
            response.setHttpStatus(ex.getStatusCode());
            if (ex.getResponseHeaders() != null) {
                response.setMessageProcessingLogId(ex.getResponseHeaders().getFirst(MPL_ID_HEADER));
                response.setCorrelationId(ex.getResponseHeaders().getFirst(CORRELATION_ID_HEADER));
            }
            response.setCustomErrorMessage(String.format("IFlow %s answered %s", iflowName, ex.getStatusCode()));
        }
        return response;
    }

    private SenderMetadata findHttpsSender(Agent agent, String iflowName) {
        if (StringUtils.isBlank(iflowName)) {
            return null;
        }
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        criteria.setAgentId(agent.getId());
        criteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        criteria.setObjectNames(List.of(iflowName));
        criteria.useAliveActualVersion();
        for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(criteria)) {
            List<SenderMetadata> senders = trackedObject.getDeserializedAdditionalData().getSenderMetadataList();
            if (senders == null) {
                continue;
            }
            for (SenderMetadata sender : senders) {
                if (StringUtils.equalsAnyIgnoreCase(sender.getComponentType(), "HTTPS", "HTTP") && StringUtils.isNotBlank(sender.getUrl())) {
                    return sender;
                }
            }
        }
        return null;
    }
}
