/*
 * Gathers the B2B objects that agreement creation is built from. Stored objects are read from the
 * tracked-object database and live details from TPM clients, using a request context made from the
 * owning agent. getB2BObjectsData searches four groups of tracked objects for one agent and links
 * templates to their companies and communication partners through stored object links.
 * getAgreementTemplateData parses a template's stored JSON payload and fetches the chosen company
 * or subsidiary from TPM. The two profile readers share readProfileData, which resolves a
 * profile's latest tracked version, then its owning agent, and fetches the aggregated profile from
 * the matching TPM client.
 */
package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementTemplateData;
import com.garravan.irt.service.b2b.b2bobjects.dto.B2BObjectsData;
import com.garravan.irt.service.b2b.b2bobjects.dto.BusinessEntityShortInfo;
import com.garravan.irt.service.b2b.b2bobjects.dto.PartnerProfileData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * The B2B objects an agreement is built from: companies and subsidiaries, partner profiles,
 * communication partners and agreement templates (from the synchronized tracked objects), with the
 * systems, identifiers and channels of the profiles read live from TPM.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class B2BObjectsService implements B2BObjectsServiceFacade {

    private final AgentSearchService agentSearchService;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final TpmInfrastructureClient tpmInfrastructureClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerClient;
    private final CompanyProfileClient companyProfileClient;

    /**
     * The agent check scopes every search to an agent of the caller's organization. The four
     * searches return only the alive, actual version of each object.
     */
    public B2BObjectsData getB2BObjectsData(String agentId, String organizationId) {
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        List<TrackedObject> companiesAndSubsidiaries = search(agent, List.of(TrackedObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_SUBSIDIARY));
        List<TrackedObject> partnerProfiles = search(agent, List.of(TrackedObjectType.CLOUD_TRADING_PARTNER));
        List<TrackedObject> communicationPartners = search(agent, List.of(TrackedObjectType.CLOUD_COMMUNICATION_PARTNER));
        List<TrackedObject> agreementTemplates = search(agent, List.of(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE));

        // Only companies, subsidiaries and communication partners are mapped. A linked id outside
        // these groups, such as a partner profile, finds no group id and is skipped in the loop
        // below.
        Map<String, String> idToGroupId = new HashMap<>();
        companiesAndSubsidiaries.forEach(trackedObject -> idToGroupId.put(trackedObject.getId(), trackedObject.getGroupId()));
        communicationPartners.forEach(trackedObject -> idToGroupId.put(trackedObject.getId(), trackedObject.getGroupId()));

        Map<String, List<TrackedObjectShortInfo>> companyGroupIdToTemplates = new LinkedHashMap<>();
        Map<String, List<TrackedObjectShortInfo>> templateGroupIdToVersions = new LinkedHashMap<>();
        Map<String, String> templateGroupIdToCommunicationPartnerGroupId = new LinkedHashMap<>();
        // Every template version is listed under its group id, and the LinkedHashMaps keep the
        // search order of the results.
        for (TrackedObject template : agreementTemplates) {
            TrackedObjectShortInfo shortInfo = toShortInfo(template);
            templateGroupIdToVersions.computeIfAbsent(template.getGroupId(), key -> new ArrayList<>()).add(shortInfo);
            // Each link whose id is a known company or subsidiary adds this version to that
            // company's group. A link to a communication partner sets the template group's
            // partner, and when versions link to different partners, the last one processed wins.
            for (String parentId : trackedObjectDao.getAllChildLinksByObjectId(template.getId(), false)) {
                String parentGroupId = idToGroupId.get(parentId);
                if (parentGroupId == null) {
                    continue;
                }
                // A linear scan of the partner list for each link, so the cost grows with
                // templates × links × partners.
                boolean parentIsCommunicationPartner = communicationPartners.stream().anyMatch(partner -> partner.getId().equals(parentId));
                if (parentIsCommunicationPartner) {
                    templateGroupIdToCommunicationPartnerGroupId.put(template.getGroupId(), parentGroupId);
                } else {
                    companyGroupIdToTemplates.computeIfAbsent(parentGroupId, key -> new ArrayList<>()).add(shortInfo);
                }
            }
        }
        // The type systems are read live from TPM through the agent's request context, unlike the
        // stored lists above.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return new B2BObjectsData(
            companiesAndSubsidiaries.stream().map(BusinessEntityShortInfo::fromTrackedObject).toList(),
            companyGroupIdToTemplates,
            partnerProfiles.stream().map(BusinessEntityShortInfo::fromTrackedObject).toList(),
            templateGroupIdToVersions,
            communicationPartners.stream().map(BusinessEntityShortInfo::fromTrackedObject).toList(),
            templateGroupIdToCommunicationPartnerGroupId,
            tpmInfrastructureClient.getAllTypeSystems(requestContext)
        );
    }

    /**
     * Uses the payload entry already attached to the object. When none is attached but a payload
     * id exists, the entry is loaded by that id within the template's own organization. A missing
     * entry or empty payload throws, and otherwise the decompressed bytes are decoded as UTF-8 and
     * parsed as one JSON object.
     */
    @Override
    public JSONObject getAgreementTemplateAsJsonObject(TrackedObject agreementTemplate) {
        BlobStoreEntry payloadEntry = agreementTemplate.getPayloadEntry();
        if (payloadEntry == null && agreementTemplate.getPayloadId() != null) {
            payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(agreementTemplate.getPayloadId(), agreementTemplate.getOrganizationId());
        }
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            throw new ApplicationException("Agreement template %s has no payload".formatted(agreementTemplate.getDisplayedName()));
        }
        return new JSONObject(new String(payloadEntry.getDecompressedPayload(), StandardCharsets.UTF_8));
    }

    /**
     * @param agreementTemplateId id of the template version (callers pass it first)
     */
    @Override
    public AgreementTemplateData getAgreementTemplateData(String agreementTemplateId, String organizationId) {
        // The lookup throws when the version is missing or deleted and loads its payload, so the
        // JSON parse below normally uses the attached entry.
        TrackedObject template = trackedObjectSearchService.getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(agreementTemplateId, organizationId);
        JSONObject templateJson = getAgreementTemplateAsJsonObject(template);
        Agent agent = agentDao.getByIdAndOrganizationId(template.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Without a CompanyData block all three values are empty, which selects the company.
        // SelectedProfileId falls back to ProfileId. Example: type 'Subsidiary', id 'S1' and
        // parent 'C1' fetch subsidiary S1 of company C1, while a blank id fetches the company even
        // when the type says subsidiary.
        JSONObject companyData = templateJson.optJSONObject("CompanyData");
        String profileType = companyData != null ? companyData.optString("SelectedProfileType") : "";
        String subsidiaryId = companyData != null ? companyData.optString("SelectedProfileId", companyData.optString("ProfileId")) : "";
        String parentCompanyId = companyData != null ? companyData.optString("ParentId") : "";
        AggregatedTpmObject company = StringUtils.containsIgnoreCase(profileType, "subsidiary") && StringUtils.isNotBlank(subsidiaryId)
            ? companyProfileClient.getAggregatedSubsidiary(requestContext, parentCompanyId, subsidiaryId)
            : companyProfileClient.getAggregatedCompany(requestContext);

        List<B2BScenario> b2bScenarios = new ArrayList<>();
        Map<String, AgreementTemplateData.IFlowsData> b2bScenarioIdToIFlowsData = new LinkedHashMap<>();
        Map<String, List<TrackedObjectShortInfo>> b2bScenarioIdToMags = new LinkedHashMap<>();
        // A template without B2bScenarioDetails yields empty scenario lists and maps, not an
        // error.
        JSONArray scenarios = templateJson.optJSONArray("B2bScenarioDetails");
        if (scenarios != null) {
            for (int i = 0; i < scenarios.length(); i++) {
                JSONObject scenario = scenarios.getJSONObject(i);
                // The scenario id is read from Id, falling back to ObjectId, and keys the iFlow
                // and MAG maps. getEnumIgnoreCase returns null for a direction string that matches
                // no constant, including an empty one.
                String scenarioId = scenario.optString("Id", scenario.optString("ObjectId"));
                B2BScenario b2bScenario = new B2BScenario(agreementTemplateId, scenarioId, scenario.optString("Name"),
                    EnumUtils.getEnumIgnoreCase(B2BScenarioInAgreementTemplate.Direction.class, scenario.optString("Direction")));
                b2bScenarios.add(b2bScenario);
                b2bScenarioIdToIFlowsData.put(scenarioId, new AgreementTemplateData.IFlowsData(
                    strings(scenario.optJSONArray("MainIflowTechnicalNames")),
                    strings(scenario.optJSONArray("PreIflowTechnicalNames")),
                    strings(scenario.optJSONArray("PostIflowTechnicalNames"))));
                b2bScenarioIdToMags.put(scenarioId, new ArrayList<>());
            }
        }
        // A null company result yields empty systems, identifiers and channel map instead of
        // throwing.
        return new AgreementTemplateData(
            company != null ? company.getSystems() : List.of(),
            company != null ? company.getIdentifiers() : List.of(),
            b2bScenarios,
            channelsBySystem(company),
            b2bScenarioIdToIFlowsData,
            b2bScenarioIdToMags);
    }

    /**
     * @param partnerProfileGroupId group id of the trading partner (callers pass it first)
     */
    @Override
    public PartnerProfileData getPartnerProfileData(String partnerProfileGroupId, String organizationId) {
        return readProfileData(partnerProfileGroupId, organizationId, false);
    }

    @Override
    public PartnerProfileData getCommunicationPartnerProfileData(String partnerProfileGroupId, String organizationId) {
        return readProfileData(partnerProfileGroupId, organizationId, true);
    }

    /**
     * The profile is resolved to its latest version by group id, and its external id is the key
     * passed to TPM. The flag picks the communication-partner client or the trading-partner
     * client. Both a missing tracked object and a null TPM answer throw.
     */
    private PartnerProfileData readProfileData(String groupId, String organizationId, boolean communicationPartner) {
        TrackedObject profile = trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId);
        if (profile == null) {
            throw new ApplicationException("Partner profile with group id %s not found".formatted(groupId));
        }
        Agent agent = agentDao.getByIdAndOrganizationId(profile.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        AggregatedTpmObject aggregated = communicationPartner
            ? communicationPartnerClient.getAggregatedPartnerProfile(requestContext, profile.getExternalId())
            : tradingPartnerClient.getAggregatedPartnerProfile(requestContext, profile.getExternalId());
        if (aggregated == null) {
            throw new ApplicationException("Partner profile %s not found in TPM".formatted(profile.getDisplayedName()));
        }
        return new PartnerProfileData(aggregated.getSystems(), aggregated.getIdentifiers(), channelsBySystem(aggregated));
    }

    /**
     * Maps each system id to that system's channel list in system order; null input gives an empty
     * map, and a repeated system id keeps the later list.
     */
    private static Map<String, List<Channel>> channelsBySystem(AggregatedTpmObject aggregated) {
        Map<String, List<Channel>> systemIdToChannels = new LinkedHashMap<>();
        if (aggregated != null) {
            aggregated.getSystems().forEach(system -> systemIdToChannels.put(system.getId(), system.getChannels()));
        }
        return systemIdToChannels;
    }

    /**
     * A missing array gives an empty list; each element is read with optString, so non-string
     * values arrive in their string form.
     */
    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
        }
        return values;
    }

    /**
     * Criteria are scoped to the agent's organization and id and restricted to the alive, actual
     * version of each object.
     */
    private List<TrackedObject> search(Agent agent, List<TrackedObjectType> types) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        criteria.setAgentId(agent.getId());
        criteria.setObjectTypes(types);
        criteria.useAliveActualVersion();
        return trackedObjectDao.searchByCriteria(criteria);
    }

    /**
     * Carries the id, names, agent, type, software component, group, version and deleted flag used
     * by the lists returned to callers.
     */
    private static TrackedObjectShortInfo toShortInfo(TrackedObject trackedObject) {
        return new TrackedObjectShortInfo(trackedObject.getId(), trackedObject.getName(), trackedObject.getDisplayedName(), trackedObject.getAgentId(),
            trackedObject.getObjectType(), trackedObject.getSwcName(), trackedObject.getGroupId(), trackedObject.getVersion(), trackedObject.isDeleted());
    }
}
