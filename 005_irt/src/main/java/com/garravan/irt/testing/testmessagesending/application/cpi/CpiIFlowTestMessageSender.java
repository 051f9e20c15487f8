/*
 * Sends an inbound test message to a deployed iflow and records the result on its message run.
 * sendMessage resolves sender metadata and the iflow's runtime location, checks that the iflow is
 * deployed and started, and builds a correlation id that is added to a cluster-wide set. It then
 * prepares headers, the iflmap URL and a request context for the runtime location, and marks the
 * run as sent. The delivery itself is delegated to the message adapter chosen by the sender's
 * component type. The processing log id it returns is stored on the run. Failures are sorted into
 * three catch branches; only the not-yet-deployed case is rethrown.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.testcase.run.SenderMetadataResolver;
import com.garravan.irt.testing.testmessagesending.application.AbstractTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IFlowIsNotDeployedException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiIFlowTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    /**
     * These two channel paths and the charset come from properties, for example
     * "/IRT/HTTPtoProcessDirect" and "UTF-8" by default. They are only forwarded into each
     * MessageSendingContext for the adapters to use.
     */
    private final String httpToDirectChannelUrl;
    private final String httpToJmsChannelUrl;
    private final String defaultContentTypeCharset;
    private final EdgeIntegrationCellService edgeIntegrationCellService;
    /**
     * Used only to reach the distributed set "cpiCorrelationIds", which every send adds its
     * correlation id to.
     */
    private final HazelcastInstance hazelcastInstance;
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final MessageAdapterFactory messageAdapterFactory;

    public CpiIFlowTestMessageSender(
            @Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
            @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}") String httpToJmsChannelUrl,
            @Value("${irt.testing.cpi.default-content-type-charset:UTF-8}") String defaultContentTypeCharset,
            BlobStoreEntryDao blobStoreEntryDao,
            MessageRunDao messageRunDao,
            EdgeIntegrationCellService edgeIntegrationCellService,
            HazelcastInstance hazelcastInstance,
            RequestContextCreationService requestContextCreationService,
            CpiRuntimeArtifactService cpiRuntimeArtifactService,
            CpiIntegrationFlowClient cpiIntegrationFlowClient,
            @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
            MessageAdapterFactory messageAdapterFactory
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.defaultContentTypeCharset = defaultContentTypeCharset;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.hazelcastInstance = hazelcastInstance;
        this.requestContextCreationService = requestContextCreationService;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.messageAdapterFactory = messageAdapterFactory;
    }

    /**
     * The requestContext argument is used only to find the runtime location. Every later call uses
     * contexts built for that location.
     */
    @Override
    public void sendMessage(
            Message inboundMessage,
            TestRun testRun,
            Agent agent,
            RequestContext requestContext,
            boolean batchMode
    ) {
        log.debug(
                "#sendMessage: inboundMessage={}, testRun={}, agent={}, requestContext={}",
                inboundMessage,
                testRun,
                agent,
                requestContext
        );

        String correlationId = null;
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();

        // Both additional data objects are deserialized outside the try, so a failure here
        // propagates to the caller instead of being recorded on the message run.
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();

        try {
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(
                    inboundMessage.getPayloadId(),
                    testRun.getOrganizationId(),
                    batchMode
            );

            SenderMetadata senderMetadata = SenderMetadataResolver.getSenderMetadata(testRun, inboundMessageAdditionalData);
            String targetIFlowName = senderMetadata.getIFlowTechnicalName();
            String taskId = testRunAdditionalData.getTaskId();

            // The runtime location found here feeds the deployment check, the edge cell settings
            // lookup, the iflmap URL and the request context built below.
            String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(targetIFlowName, requestContext);

            // This check runs before the run is marked as sent, so a missing or failed deployment
            // never leaves a sent status behind.
            checkIFlowDeployment(targetIFlowName, taskId, agent, runtimeLocationId);

            byte[] messagePayload = inboundMessagePayload.getDecompressedPayload();

            // The set is shared across cluster members. This method only adds ids and never
            // removes them.
            ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");

            // For example, message "m1" in run "r1" gives "IRT_conf|m1|r1" when the run has
            // confidential data and "IRT|m1|r1" otherwise.
            if (testRun.isHasConfidentialData()) {
                correlationId = String.format("%s|%s|%s", "IRT_conf", inboundMessageId, testRunId);
            } else {
                correlationId = String.format("%s|%s|%s", "IRT", inboundMessageId, testRunId);
            }
            cpiCorrelationIds.add(correlationId);
            // The headers carry the correlation id and are built for the CPI platform from the
            // message's additional data and the test configuration recorded on the run.
            HttpHeaders httpHeaders = prepareHttpHeaders(
                    Platform.CPI,
                    correlationId,
                    inboundMessageAdditionalData,
                    testRun.getDeserializedAdditionalData().getUsedTestConfiguration()
            );

            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings = agent.getEdgeIntegrationCellSettingsByRuntimeLocationId(
                    runtimeLocationId
            );
            String iflmapUrl = IflmapUrlResolver.resolveIflmapUrl(edgeIntegrationCellSettings, runtimeLocationId, agent);

            // The sent status is written before the adapter call. If the call then fails, the
            // catch branches below overwrite the status or the error details.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(
                    testRunId,
                    inboundMessageId,
                    new Date(),
                    batchMode
            );

            // This context differs from the one used in checkIFlowDeployment because it also takes
            // the edge cell settings and the CSRF flag from the sender metadata.
            RequestContext requestContextWithEdgeIntegrationCellSettings = requestContextCreationService.createRequestContext(
                    agent,
                    edgeIntegrationCellSettings,
                    runtimeLocationId,
                    senderMetadata.isCsrfProtected()
            );

            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(
                    httpClientsFactoryForCloudIntegration,
                    requestContextWithEdgeIntegrationCellSettings
            );

            // The trace properties are parsed here before they are read into the name-keyed map
            // below.
            inboundMessage.parseTraceMessageProperties();

            Map<String, RunStepProperty> runStepPropertyMap = Utils.buildIdToObjectMap(
                inboundMessage.getTraceMessageProperties(),
                AbstractMessageProperty::getName
            );

            // Null properties and blank values are dropped, which also keeps Collectors.toMap from
            // failing on a null value. For example, {"a": "x", "b": " "} becomes {"a": "x"}.
            Map<String, String> runStepPropertyValues = runStepPropertyMap.entrySet()
                .stream()
                .filter(entry -> entry.getValue() != null && StringUtils.isNotBlank(entry.getValue().getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue()));

            MessageSendingContext messageSendingContext = MessageSendingContext.builder()
                    .testSystemAgent(agent)
                    .messagePayload(messagePayload)
                    .requestContext(requestContextWithEdgeIntegrationCellSettings)
                    .messageType(inboundMessage.getMessageType())
                    .iflmapUrl(iflmapUrl)
                    .httpHeaders(httpHeaders)
                    .senderMetadata(senderMetadata)
                    .inboundMessagePayload(inboundMessagePayload)
                    .csrfProtected(senderMetadata.isCsrfProtected())
                    .messageSenderFactory(messageSenderFactory)
                    .httpToDirectChannelUrl(httpToDirectChannelUrl)
                    .runStepPropertyValues(runStepPropertyValues)
                    .httpToJmsChannelUrl(httpToJmsChannelUrl)
                    .defaultContentTypeCharset(defaultContentTypeCharset)
                    .build();

            // The adapter is picked by the component type from the sender metadata. Only the
            // processing log id of its result is kept.
            String messageProcessingLogId = messageAdapterFactory
                    .getMessageAdapter(senderMetadata.getComponentType())
                    .sendMessage(messageSendingContext)
                    .getMessageProcessingLogId();

            // The run is read again after the status update, and the external message id and
            // correlation id are written onto it in a single update.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setExternalMessageId(messageProcessingLogId);
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);

        } catch (IFlowIsNotDeployedException ex) {
            // This is the only branch that rethrows. It first saves the error text, passing false
            // rather than batchMode, and leaves the run status as it was before the send.
            log.error("IFlow hasn't been deployed yet");
            messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(
                    testRunId,
                    inboundMessageId,
                    "IFlow is not started yet",
                    false
            );
            throw ex;
        } catch (CpiMessageProcessingException ex) {
            // The error text embeds the full stack trace, not just the exception message.
            String errorMessage = String.format(
                    "Error occurred while sending message %s for test run %s: %s",
                    inboundMessageId,
                    testRunId,
                    ExceptionUtils.getStackTrace(ex)
            );

            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setErrorMessage(errorMessage);

            // A processing log id means the iflow received the message and failed while processing
            // it, so the run becomes MESSAGE_FAILED with that id as its external id. Without an
            // id, the run becomes SENT_WITH_ERROR.
            if (!StringUtils.isEmpty(ex.getMessageProcessingLogId())) {
                log.warn(errorMessage, ex);
                messageRun.setExternalMessageId(ex.getMessageProcessingLogId());
                messageRun.setRunStatus(MessageRunStatus.MESSAGE_FAILED);
            } else {
                log.error(errorMessage, ex);
                messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
            }

            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        } catch (Exception ex) {
            // Any other failure goes to the inherited handler together with the correlation id
            // built so far. That id is null if the failure came before the id was formatted, such
            // as during the deployment check.
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, ex, correlationId, batchMode);
        }
    }

    /**
     * With a task id, the deployment status is checked first: DEPLOYING means the iflow is not
     * deployed yet, and any status other than SUCCESS is treated as a failed deployment. The
     * runtime artifact status is then always checked. ERROR fails with a message that depends on
     * whether a task id was given. Any status other than STARTED, including null, means not
     * deployed yet. For example, with no task id and status "STARTING", the method throws
     * IFlowIsNotDeployedException.
     */
    private void checkIFlowDeployment(String targetIFlowName, String taskId, Agent testSystemAgent, String runtimeLocationId) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent, runtimeLocationId);
        if (taskId != null) {
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContext, taskId);
            if ("DEPLOYING".equals(deployStatus)) {
                throw new IFlowIsNotDeployedException(String.format("Deployment of IFlow %s hasn't been finished yet", targetIFlowName));
            } else if (!"SUCCESS".equals(deployStatus)) {
                throw new ApplicationException(String.format("Deployment of IFlow %s has failed", targetIFlowName));
            }
        }
        IntegrationContent integrationContent = cpiRuntimeArtifactService.getRuntimeArtifact(targetIFlowName, requestContext);
        String integrationRuntimeArtifactStatus = integrationContent.getStatus();
        if ("ERROR".equals(integrationRuntimeArtifactStatus)) {
            String errorMessage = taskId != null ?
                    "Deployment of IFlow %s has failed".formatted(targetIFlowName) :
                    "IFlow %s has runtime status ERROR. Messages will not be sent".formatted(targetIFlowName);
            throw new ApplicationException(errorMessage);
        } else if (!"STARTED".equals(integrationRuntimeArtifactStatus)) {
            throw new IFlowIsNotDeployedException(String.format("Deployment of IFlow %s hasn't been finished yet", targetIFlowName));
        }
    }
}
