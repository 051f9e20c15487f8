/*
 * Sends a test message to an integration flow on an edge integration cell and links the result to
 * the message processing log that the send produced. sendMessage first chooses the sender metadata
 * whose URL and adapter type match the request, and resolves the endpoint. It then finds the
 * flow's runtime location, builds the headers with a correlation id, and creates a request context
 * for that cell. It hands a MessageSendingContext to the adapter named by the request's adapter
 * type. Last, it looks up the log by correlation id and flow name, retrying once, and copies its
 * message GUID into the result.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.testmessagesending.application.cpi.IflmapUrlResolver;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.RequestContextSelector;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiFlowSendMessageRequestSender implements SendMessageRequestSender {

    private final EdgeIntegrationCellService edgeIntegrationCellService;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageAdapterFactory messageAdapterFactory;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final IFlowParameterResolverService iFlowParameterResolverService;
    private final MessageProcessingLogClient messageProcessingLogClient;
    /**
     * Injected under the qualifier httpClientsFactoryForCloudIntegration; it backs the
     * MessageSenderFactory that is built new for each send.
     */
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;

    /**
     * Defaults to /IRT/HTTPtoProcessDirect when the property is unset, and is passed unchanged
     * into every MessageSendingContext.
     */
    @Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}")
    private String httpToDirectChannelUrl;

    @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}")
    private String httpToJmsChannelUrl;
    /**
     * Charset handed to the adapter as the default for the content type, UTF-8 unless configured.
     */
    @Value("${irt.testing.cpi.default-content-type-charset:UTF-8}")
    private String defaultContentTypeCharset;

    public CpiFlowSendMessageRequestSender(
        EdgeIntegrationCellService edgeIntegrationCellService,
        RequestContextCreationService requestContextCreationService,
        MessageAdapterFactory messageAdapterFactory,
        IntegrationObjectSearchService integrationObjectSearchService,
        IFlowParameterResolverService iFlowParameterResolverService,
        MessageProcessingLogClient messageProcessingLogClient,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration
    ) {
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.requestContextCreationService = requestContextCreationService;
        this.messageAdapterFactory = messageAdapterFactory;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.iFlowParameterResolverService = iFlowParameterResolverService;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
    }

    @Override
    public MessageSendingResult sendMessage(
        SendMessageRequest sendMessageRequest,
        Agent agent,
        RequestContext requestContext,
        boolean batchMode
    ) {
        log.debug("#sendMessage: sendMessageRequest={}, agent={}, requestContext={}, batchMode={}", sendMessageRequest, agent, requestContext, batchMode);

        // Runs outside the try, so the ApplicationException for a missing sender is thrown as is
        // and does not get the "Couldn't send message" prefix.
        SenderMetadata senderMetadata = prepareSenderMetadata(sendMessageRequest);

        // Also outside the try; the resolved value replaces the metadata URL, while the metadata
        // lookup above matched on the unresolved request URL.
        String endpoint = iFlowParameterResolverService.resolveIFlowParameter(
            senderMetadata.getIFlowTechnicalName(),
            sendMessageRequest.getUrl(),
            agent.getId(),
            sendMessageRequest.getOrganizationId(),
            batchMode
        );
        senderMetadata.setUrl(endpoint);

        try {
            // The selector supplies the agent's context for the remote runtime-location lookup
            // only; the send itself uses the cell context created further down.
            RequestContextSelector requestContextSelector = new RequestContextSelector(requestContext);

            var targetIFlowName = senderMetadata.getIFlowTechnicalName();
            // The flow's technical name is kept in targetIFlowName because the log lookup after
            // the send filters on the same name.
            String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(
                targetIFlowName,
                requestContextSelector.getRequestContextForAgent()
            );

            // Every caller header is copied first; prepareHeaders fails on any value that is not a
            // String.
            HttpHeaders httpHeaders = prepareHeaders(sendMessageRequest.getDeserializedAdditionalData().getRequestHeaders());
            // The correlation id is taken from the caller's headers, matched case-insensitively,
            // or else generated as "garravan|" plus a random UUID. The header value is cast to
            // String, so a non-String value fails here.
            var sapMplcorrelationid = (String) sendMessageRequest.getDeserializedAdditionalData().getRequestHeaders().entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase("SAP_MplCorrelationId"))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("garravan|" + UUID.randomUUID());
            // The same id goes on the outgoing request and into the request's additional data, so
            // the log search after the send can match on it.
            httpHeaders.add("SAP_MplCorrelationId", sapMplcorrelationid);
            sendMessageRequest.getDeserializedAdditionalData().setCorrelationId(sapMplcorrelationid);

            // Stored on the request so the chosen runtime location travels with it to later steps.
            sendMessageRequest.getDeserializedAdditionalData().setRuntimeLocationId(runtimeLocationId);

            // The runtime location picks the agent's settings for that cell, and from those the
            // iflmap URL and the request context for testing are derived.
            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings = agent.getEdgeIntegrationCellSettingsByRuntimeLocationId(runtimeLocationId);
            String iflmapUrl = IflmapUrlResolver.resolveIflmapUrl(edgeIntegrationCellSettings, runtimeLocationId, agent);

            // prepare request context for the selected edge integration cell
            RequestContext requestContextForTesting = requestContextCreationService.createRequestContext(
                agent,
                edgeIntegrationCellSettings,
                runtimeLocationId,
                senderMetadata.isCsrfProtected()
            );
            // A fresh factory is bound to the cell-specific context, so senders it makes
            // authenticate against the chosen cell and not the caller's context.
            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContextForTesting);
            // The adapter gets both the decompressed payload and the original payload object. It
            // also gets an empty mutable map for run-step properties, and handleHttpError is set
            // to true.
            MessageSendingContext messageSendingContext = MessageSendingContext.builder()
                .messagePayload(sendMessageRequest.getRequestPayload().getDecompressedPayload())
                .testSystemAgent(agent)
                .requestContext(requestContextForTesting)
                .iflmapUrl(iflmapUrl)
                .httpHeaders(httpHeaders)
                .senderMetadata(senderMetadata)
                .inboundMessagePayload(sendMessageRequest.getRequestPayload())
                .csrfProtected(senderMetadata.isCsrfProtected())
                .messageSenderFactory(messageSenderFactory)
                .httpToDirectChannelUrl(httpToDirectChannelUrl)
                .requestMethod(sendMessageRequest.getDeserializedAdditionalData().getRequestMethod())
                .runStepPropertyValues(new HashMap<>())
                .httpToJmsChannelUrl(httpToJmsChannelUrl)
                .handleHttpError(true)
                .defaultContentTypeCharset(defaultContentTypeCharset)
                .build();
            // The adapter is picked by the same adapter technical name that prepareSenderMetadata
            // matched against componentType.
            var result = messageAdapterFactory
                .getMessageAdapter(sendMessageRequest.getAdapterType().getTechnicalName())
                .sendMessage(messageSendingContext);
            // The lookup uses the caller's original requestContext, not the one for testing; when
            // no log turns up after the retry, the result keeps no log id and the send still
            // succeeds.
            findTheFirstMplInChainByCorrelationIdAndTechnicalNameWithSingleRetry(
                requestContext, sapMplcorrelationid, targetIFlowName
            ).ifPresent(firstMpl -> result.setMessageProcessingLogId(
                firstMpl.getMessageGuid()
            ));
            return result;
        } catch (Exception ex) {
            // Any failure from the runtime location lookup through the log search is wrapped here,
            // with the cause's message appended to the text.
            throw new ApplicationException("Couldn't send message to CPI IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * At most two queries run, and the 2-second pause happens only when the first query finds
     * nothing. This adds up to about 2 seconds to a send whose log is not yet visible.
     */
    private Optional<MessageProcessingLog> findTheFirstMplInChainByCorrelationIdAndTechnicalNameWithSingleRetry(
        RequestContext requestContext, String correlationId, String iFlowTechnicalName
    ) {
        // if no log is found yet, look it up once more after a short pause
        Optional<MessageProcessingLog> firstMessageProcessingLog = findFirstMplInChainByCorrelationIdAndTechnicalName(
            requestContext, correlationId, iFlowTechnicalName
        );
        if (firstMessageProcessingLog.isPresent()) {
            return firstMessageProcessingLog;
        }
        RetryUtils.sleep(2, TimeUnit.SECONDS);
        return findFirstMplInChainByCorrelationIdAndTechnicalName(
            requestContext, correlationId, iFlowTechnicalName
        );
    }

    private Optional<MessageProcessingLog> findFirstMplInChainByCorrelationIdAndTechnicalName(
        RequestContext requestContext, String correlationId, String iFlowTechnicalName
    ) {
        // Filters on exactly one flow technical name and one correlation id, sorted on LogEnd with
        // PageConfig.create(1, 0). Only the first returned item is used, so the sort decides which
        // log counts as first.
        List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCriteria(
            requestContext,
            MessageProcessingLogSearchCriteria.builder()
                .orderBy(new OrderBy("LogEnd", false))
                .filter(Filter.builder()
                    .iflowTechnicalNames(IrtUtils.linkedHashSet(new String[]{iFlowTechnicalName}))
                    .correlationIds(IrtUtils.linkedHashSet(new String[]{correlationId}))
                    .build()
                )
                .pageConfig(PageConfig.create(1, 0))
                .build()
        ).items();
        // An empty page maps to Optional.empty(), which is what makes the caller retry.
        if (messageProcessingLogs.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(messageProcessingLogs.getFirst());
    }

    /**
     * Each value is cast to String, so a header map with a non-String value throws
     * ClassCastException inside sendMessage's try; an empty map gives empty headers.
     */
    private HttpHeaders prepareHeaders(Map<String, Object> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (Map.Entry<String, Object> es : headers.entrySet()) {
            httpHeaders.add(es.getKey(), (String) es.getValue());
        }
        return httpHeaders;
    }

    /**
     * Loads the integration object without related-object expansion (flag false) and reads its
     * sender metadata list, which is keyed by the object's technical name. It returns the first
     * entry whose URL equals the request URL and whose component type equals the adapter technical
     * name; Objects.equals makes two nulls count as a match.
     */
    private SenderMetadata prepareSenderMetadata(SendMessageRequest sendMessageRequest) {
        IntegrationObject integrationObjectWithRelatedObjects = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(
            sendMessageRequest.getIntegrationObjectId(),
            sendMessageRequest.getOrganizationId(),
            false
        );

        String technicalName = integrationObjectWithRelatedObjects.getCpiIntegrationObjectData().getTechnicalName();
        // The list is taken from the map entry for the integration object's own technical name, so
        // only senders recorded under that name are candidates.
        List<SenderMetadata> senderMetadataList = integrationObjectWithRelatedObjects.getCpiIntegrationObjectData().getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(technicalName);

        return senderMetadataList.stream()
            .filter(
                senderMetadata ->
                    Objects.equals(senderMetadata.getUrl(), sendMessageRequest.getUrl())
                        && Objects.equals(senderMetadata.getComponentType(), sendMessageRequest.getAdapterType().getTechnicalName())
            ).findFirst()
            .orElseThrow(
                () -> new ApplicationException(
                    String.format(
                        "Sender metadata with url %s and component type %s wasn't found for IFlow %s, please update send message request with the correct endpoint.",
                        sendMessageRequest.getUrl(), sendMessageRequest.getAdapterType().getTechnicalName(), sendMessageRequest.getIntegrationObjectName()
                    )
                )
            );
    }

}
