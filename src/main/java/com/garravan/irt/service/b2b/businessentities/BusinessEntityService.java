/*
 * Serves the business-entity screens of one CPI agent. Every public method first checks that the
 * agent belongs to the caller's organization, then uses a request context for that agent to call
 * TPM. getBusinessEntitiesData combines a tracked-object search with a live type-system list and
 * groups subsidiaries under their companies. The system-type, type-system-version and
 * communications readers call TPM directly. createSystemType posts a JSON payload and extracts the
 * new id from the response.
 */
package com.garravan.irt.service.b2b.businessentities;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.b2b.b2bobjects.dto.BusinessEntityShortInfo;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitiesData;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.businessentities.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.businessentities.dto.GetBusinessEntitiesCommunicationsRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Reads the TPM business entities of a CPI agent (from the synchronized tracked objects) and their
 * systems and communications (live from TPM), and maintains TPM system types.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityService {

    private final AgentSearchService agentSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationRestClient integrationRestClient;
    private final TpmInfrastructureClient tpmInfrastructureClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerClient;
    private final CompanyProfileClient companyProfileClient;

    /**
     * The caller chooses the object types. Subsidiaries are grouped under a company group id only
     * when the company profile is in the same result; otherwise the raw parent company id is used
     * as the key.
     */
    public BusinessEntitiesData getBusinessEntitiesData(String agentId, List<TrackedObjectType> objectTypes, String organizationId) {
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(agent.getId());
        criteria.setObjectTypes(objectTypes);
        criteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = new ArrayList<>(trackedObjectDao.searchByCriteria(criteria));
        // The list is copied before sorting because the search result is not assumed to be
        // mutable. Sorting is case-insensitive by displayed name, with unnamed objects placed
        // last, and the maps below keep this order.
        trackedObjects.sort(Comparator.comparing(TrackedObject::getDisplayedName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

        List<BusinessEntityShortInfo> businessEntities = new ArrayList<>();
        Map<String, List<BusinessEntityShortInfo>> companyGroupIdToSubsidiaries = new LinkedHashMap<>();
        // a company profile's tracked object is named by its TPM id, which its subsidiaries keep as parent company id
        Map<String, String> nameToGroupId = new LinkedHashMap<>();
        trackedObjects.forEach(trackedObject -> nameToGroupId.put(trackedObject.getName(), trackedObject.getGroupId()));
        for (TrackedObject trackedObject : trackedObjects) {
            BusinessEntityShortInfo shortInfo = BusinessEntityShortInfo.fromTrackedObject(trackedObject);
            businessEntities.add(shortInfo);
            String parentCompanyId = trackedObject.getDeserializedAdditionalData().getParentCompanyId();
            if (trackedObject.getObjectType() == TrackedObjectType.CLOUD_SUBSIDIARY && parentCompanyId != null) {
                // Example: a company tracked object named 'C1' with group 'G7' puts a subsidiary
                // whose parent company id is 'C1' under 'G7'. Two objects with the same name leave
                // the later group id in the map.
                String companyGroupId = nameToGroupId.getOrDefault(parentCompanyId, parentCompanyId);
                companyGroupIdToSubsidiaries.computeIfAbsent(companyGroupId, key -> new ArrayList<>()).add(shortInfo);
            }
        }
        // The type systems are fetched live and returned with the stored entities.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return new BusinessEntitiesData(businessEntities, companyGroupIdToSubsidiaries, tpmInfrastructureClient.getAllTypeSystems(requestContext));
    }

    /**
     * Reads GET /systemtypes from TPM as a list of SystemType.
     */
    public List<SystemType> getSystemTypes(String agentId, String organizationId) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(createRequestContext(agentId, organizationId), IntegrationApi.TPM, "/systemtypes"), SystemType.class);
    }

    /**
     * The type system is encoded as a path segment by the client before it is placed into
     * /typesystems/{key}/versions.
     */
    public List<TypeSystemVersion> getTypeSystemVersions(String agentId, String typeSystem, String organizationId) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(createRequestContext(agentId, organizationId), IntegrationApi.TPM,
                "/typesystems/" + IntegrationRestClient.encodeKey(typeSystem) + "/versions"),
            TypeSystemVersion.class);
    }

    public List<BusinessEntitySystemWithCommunications> getBusinessEntityCommunications(GetBusinessEntitiesCommunicationsRequest request, String organizationId) {
        RequestContext requestContext = createRequestContext(request.getAgentId(), organizationId);
        // The tracked-object type picks the TPM lookup. A company profile ignores the
        // business-entity id because the company is fetched without one, a subsidiary also needs
        // the parent company id, and any other type throws.
        AggregatedTpmObject aggregated = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient.getAggregatedSubsidiary(requestContext, request.getParentCompanyId(), request.getBusinessEntityId());
            default -> throw new ApplicationException("%s is not a business entity type".formatted(request.getTrackedObjectType()));
        };
        List<BusinessEntitySystemWithCommunications> result = new ArrayList<>();
        // A null TPM answer yields an empty list, not an error.
        if (aggregated == null) {
            return result;
        }
        for (com.garravan.integration.tpm.entity.trading.System system : aggregated.getSystems()) {
            result.add(new BusinessEntitySystemWithCommunications(
                system.getId(),
                StringUtils.defaultIfBlank(system.getDisplayName(), system.getName()),
                system.getPurpose(),
                system.getChannels()));
        }
        return result;
    }

    /**
     * @return the id of the created system type
     */
    public String createSystemType(CreateSystemTypeRequest request, String organizationId) {
        // A blank name is rejected before any remote call is made.
        if (StringUtils.isBlank(request.getName())) {
            throw new ApplicationException("System type name must not be empty");
        }
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        payload.put("Name", request.getName());
        // Description and DeploymentType are always sent, as empty strings when absent, while
        // MetadataId is omitted when blank.
        payload.put("Description", StringUtils.defaultString(request.getDescription()));
        payload.put("DeploymentType", StringUtils.defaultString(request.getDeploymentType()));
        if (StringUtils.isNotBlank(request.getMetadataId())) {
            payload.put("MetadataId", request.getMetadataId());
        }
        ResponseEntity<String> response = integrationRestClient.sendJson(createRequestContext(request.getAgentId(), organizationId),
            IntegrationApi.TPM, HttpMethod.POST, "/systemtypes", payload);
        // A blank response body is parsed as an empty object, so the id check below throws instead
        // of the parse failing.
        JsonNode root = IntegrationRestClient.readTree(StringUtils.defaultIfBlank(response.getBody(), "{}"));
        // The id is taken from Id, falling back to ObjectId; when both are absent, asText returns
        // the null default and the blank check throws.
        String id = root.path("Id").asText(root.path("ObjectId").asText(null));
        if (StringUtils.isBlank(id)) {
            throw new ApplicationException("TPM did not return the id of the created system type");
        }
        return id;
    }

    /**
     * Checks that the agent belongs to the organization and builds its TPM request context, and is
     * run again on each call.
     */
    private RequestContext createRequestContext(String agentId, String organizationId) {
        return requestContextCreationService.createRequestContext(agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId));
    }
}
