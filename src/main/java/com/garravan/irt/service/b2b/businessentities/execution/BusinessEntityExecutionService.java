/*
 * Turns business entity requests into TPM REST calls. Each public method first resolves the
 * request's agent within its organization into a request context. It then chooses the collection
 * path from the tracked object type, sends the calls through the integration client, and records
 * processed ids and progress lines in the shared process context. Creation posts the entity, reads
 * the new id from the response, and can then add a sender and a receiver channel to the entity's
 * first system. Deletion keeps going after single failures and reports them together at the end.
 * The starter runs these methods on a virtual thread, so an exception they throw becomes the
 * process error.
 */
package com.garravan.irt.service.b2b.businessentities.execution;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.b2b.businessentities.api.AbstractBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * The TPM API calls of the business entity processes (PascalCase JSON, as the TPM API uses).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityExecutionService {

    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationRestClient integrationRestClient;

    public void createBusinessEntity(CreateBusinessEntityWithComponentsRequest request, AbstractBusinessEntityProcessContext context) {
        RequestContext requestContext = createRequestContext(request);
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        payload.put("Name", request.getName());
        if (StringUtils.isNotBlank(request.getShortName())) {
            payload.put("ShortName", request.getShortName());
        }
        // Systems and identifiers are written with the client's own serializer and parsed back
        // into trees, so they appear in the payload as nested JSON, not as quoted strings.
        payload.set("Systems", IntegrationRestClient.readTree(IntegrationRestClient.writeJson(request.getSystems())));
        payload.set("Identifiers", IntegrationRestClient.readTree(IntegrationRestClient.writeJson(request.getIdentifiers())));
        String basePath = collectionPath(request.getTrackedObjectType(), request.getParentCompanyId());
        context.logProgress("Creating %s '%s'".formatted(request.getTrackedObjectType().name(), request.getName()));
        ResponseEntity<String> response = integrationRestClient.sendJson(requestContext, IntegrationApi.TPM, HttpMethod.POST, basePath, payload);
        String objectId = readObjectId(response.getBody());
        // The id is recorded before any channel is created, so if a channel call fails the process
        // still lists the entity that was created.
        context.getProcessedBusinessEntityIds().add(objectId);
        context.logProgress("'%s' was created with id %s".formatted(request.getName(), objectId));

        // Channels are created only when communication parameters are given and at least one
        // system exists. Only the first system gets them, under the new entity's path, for example
        // /partners/{encoded id}/systems/{first system id}/channels.
        if (request.getCommunicationsParameters() != null && !request.getSystems().isEmpty()) {
            String systemId = request.getSystems().getFirst().getId();
            createChannels(requestContext, basePath + "/" + IntegrationRestClient.encodeKey(objectId), systemId, request.getCommunicationsParameters(), context);
        }
    }

    public void deleteBusinessEntities(DeleteBusinessEntityRequest request, AbstractBusinessEntityProcessContext context) {
        RequestContext requestContext = createRequestContext(request);
        String basePath = collectionPath(request.getTrackedObjectType(), request.getParentCompanyId());
        int failed = 0;
        // Ids are deleted one at a time. A failure is counted and logged but does not stop the
        // loop, so later ids are still tried. Only ids whose DELETE returned without an exception
        // are added to processedBusinessEntityIds.
        for (String businessEntityId : request.getBusinessEntityIds()) {
            try {
                integrationRestClient.exchange(requestContext, IntegrationApi.TPM, HttpMethod.DELETE,
                    basePath + "/" + IntegrationRestClient.encodeKey(businessEntityId), null, null);
                context.getProcessedBusinessEntityIds().add(businessEntityId);
                context.logProgress("Business entity %s was deleted".formatted(businessEntityId));
            } catch (Exception ex) {
                failed++;
                context.logProgress("Business entity %s could not be deleted: %s".formatted(businessEntityId, ex.getMessage()));
            }
        }
        // Example: five ids with two failures delete three, then throw "2 of 5 business entities
        // could not be deleted". The process then ends as failed even though three ids were
        // recorded. An empty list loops zero times and does not throw.
        if (failed > 0) {
            throw new ApplicationException("%d of %d business entities could not be deleted".formatted(failed, request.getBusinessEntityIds().size()));
        }
    }

    public void createCommunications(CreateCommunicationsBusinessEntityRequest request, AbstractBusinessEntityProcessContext context) {
        RequestContext requestContext = createRequestContext(request);
        // For the company profile the channels go under /company/systems/... and no entity id is
        // appended. For every other type the encoded business entity id is appended, for example
        // /partners/{id}.
        String entityPath = collectionPath(request.getTrackedObjectType(), request.getParentCompanyId())
            + (request.getTrackedObjectType() == TrackedObjectType.CLOUD_COMPANY_PROFILE ? "" : "/" + IntegrationRestClient.encodeKey(request.getBusinessEntityId()));
        createChannels(requestContext, entityPath, request.getSystemId(), request.getCommunicationsParameters(), context);
        // The id is recorded only after both channel posts succeeded. If the receiver post fails,
        // the id is missing from the list even though the sender channel was already created.
        context.getProcessedBusinessEntityIds().add(request.getBusinessEntityId());
    }

    private void createChannels(RequestContext requestContext, String entityPath, String systemId,
                                CommunicationsParametersDto parameters, AbstractBusinessEntityProcessContext context) {
        // All channels go to one path. The sender gets the optional AS2 and functional
        // acknowledgement fields, and the receiver gets the optional ProcessDirectUrl; each of
        // these is added only when it is non-blank, so blank values are left out rather than sent
        // empty.
        String channelsPath = entityPath + "/systems/" + IntegrationRestClient.encodeKey(systemId) + "/channels";
        ObjectNode sender = channel(parameters.getSenderCommunicationName(), parameters.getSenderCommunicationAliasPrefix(), "Sender", parameters.getSenderAdapterType());
        putIfNotBlank(sender, "As2PartnerId", parameters.getSenderAs2PartnerId());
        putIfNotBlank(sender, "As2UserNameForSecurityCorrelation", parameters.getSenderAs2UserNameForSecurityCorrelation());
        putIfNotBlank(sender, "As2UserNameForBtpAuthentication", parameters.getSenderAs2UserNameForBtpAuthentication());
        putIfNotBlank(sender, "FunctionalAcknowledgementsSenderName", parameters.getAs2FunctionalAcknowledgementsSenderName());
        putIfNotBlank(sender, "FunctionalAcknowledgementsSenderAlias", parameters.getAs2FunctionalAcknowledgementsSenderAlias());
        ObjectNode receiver = channel(parameters.getReceiverCommunicationName(), parameters.getReceiverCommunicationAliasPrefix(), "Receiver", parameters.getReceiverAdapterType());
        putIfNotBlank(receiver, "ProcessDirectUrl", parameters.getReceiverProcessDirectUrl());
        ArrayNode channels = JsonNodeFactory.instance.arrayNode().add(sender).add(receiver);
        for (JsonNode channel : channels) {
            // Posts run in order, sender first, and nothing here removes an earlier channel when a
            // later post throws. The progress line reads Direction and Name back from the JSON
            // that was sent.
            integrationRestClient.sendJson(requestContext, IntegrationApi.TPM, HttpMethod.POST, channelsPath, channel);
            context.logProgress("%s communication '%s' was created".formatted(channel.path("Direction").asText(), channel.path("Name").asText()));
        }
    }

    private static ObjectNode channel(String name, String aliasPrefix, String direction, String adapterType) {
        ObjectNode channel = JsonNodeFactory.instance.objectNode();
        channel.put("Name", name);
        // The alias is the prefix, an underscore and the upper-cased direction; for example,
        // prefix ORD gives ORD_SENDER and ORD_RECEIVER.
        channel.put("Alias", aliasPrefix + "_" + direction.toUpperCase());
        channel.put("Direction", direction);
        channel.put("AdapterType", adapterType);
        return channel;
    }

    private static void putIfNotBlank(ObjectNode node, String field, String value) {
        if (StringUtils.isNotBlank(value)) {
            node.put(field, value);
        }
    }

    /**
     * TPM collection of the business entity type.
     */
    static String collectionPath(TrackedObjectType type, String parentCompanyId) {
        // Only the four cloud types map to a path; any other TrackedObjectType throws. A
        // subsidiary path embeds the encoded parent company id, so parent C1 gives
        // /company/C1/subsidiaries. A null parent id is turned into an empty string before
        // encoding.
        return switch (type) {
            case CLOUD_TRADING_PARTNER -> "/partners";
            case CLOUD_COMMUNICATION_PARTNER -> "/communicationpartners";
            case CLOUD_COMPANY_PROFILE -> "/company";
            case CLOUD_SUBSIDIARY -> "/company/" + IntegrationRestClient.encodeKey(StringUtils.defaultString(parentCompanyId)) + "/subsidiaries";
            default -> throw new ApplicationException("%s is not a business entity type".formatted(type));
        };
    }

    private static String readObjectId(String body) {
        // A null or blank body is parsed as {}, so it reaches the blank-id error below instead of
        // a parse failure. ObjectId is preferred and Id is the fallback; when both are missing,
        // asText(null) yields null and the blank check rejects it.
        JsonNode root = IntegrationRestClient.readTree(StringUtils.defaultIfBlank(body, "{}"));
        String objectId = root.path("ObjectId").asText(root.path("Id").asText(null));
        if (StringUtils.isBlank(objectId)) {
            throw new ApplicationException("TPM did not return the id of the created object");
        }
        return objectId;
    }

    private RequestContext createRequestContext(AbstractBusinessEntityRequest request) {
        // The agent is resolved by its id together with the request's organization id. Each public
        // method builds its own context once and uses it for all of its TPM calls.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(request.getAgentId(), request.getOrganizationId());
        return requestContextCreationService.createRequestContext(agent);
    }
}
