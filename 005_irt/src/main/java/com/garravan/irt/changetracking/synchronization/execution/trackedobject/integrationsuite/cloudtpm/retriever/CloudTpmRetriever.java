/*
 * Fetches Cloud TPM object metadata from the remote TPM clients so that tracked objects can be
 * synchronized. Each method that takes an Agent first builds a RequestContext from it. Each call
 * then passes that context to the client for the tracked object type. List retrieval loads every
 * object of a type and keeps only entries whose identifier is in the given set, but only when that
 * set is not empty. Agreement template metadata returned by any method is first enriched through
 * two more client calls per template. The only state is the injected clients, which the methods
 * share without coordination.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetrieverFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.util.TpmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service that is responsible for retrieving data of Cloud TPM objects
 *
 */

@Service
@RequiredArgsConstructor
@Slf4j
public class CloudTpmRetriever implements CloudTpmRetrieverFacade {

    private final CompanyProfileClient companyProfileClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final AgreementClient agreementClient;
    private final MigClient migClient;
    private final MagClient magClient;
    private final B2BScenarioClient b2BScenarioClient;

    /**
     * Turns the caller's Agent into the RequestContext that every client call here needs; only
     * retrieveAgreementTemplateVersions skips it and takes a ready context.
     */
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Returns the metadata of one object type, narrowed to filteredTrackedObjectNames when that
     * set is non-empty. The key compared against the set differs by type: object id for profiles,
     * subsidiaries, partners and agreements, version group id for agreement templates, and import
     * correlation group id for MIG and MAG. For B2B scenarios the names are first mapped to B2B
     * scenario details ids. The set must not be null, since isEmpty is called on it.
     */
    public List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Set<String> filteredTrackedObjectNames, Agent agent) {
        log.debug("#retrieveTpmObjectsPerType: trackedObjectType = {}, filteredTrackedObjectNames = {}, agent = {}", trackedObjectType, filteredTrackedObjectNames, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        return switch (trackedObjectType) {
            case CLOUD_COMPANY_PROFILE -> {
                List<TpmBusinessEntity> companies = companyProfileClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    companies = companies.stream()
                        .filter(company -> filteredTrackedObjectNames.contains(company.getObjectId()))
                        .toList();
                }
                // The copy into a new ArrayList widens List<TpmBusinessEntity> to the declared
                // List<TpmObjectMetadata>, which Java generics do not allow by plain assignment.
                yield new ArrayList<>(companies);
            }
            case CLOUD_SUBSIDIARY -> {
                // Subsidiaries are only reachable through their parent, so this makes one
                // getAllMetadata call plus one getSubsidiaries call per company profile, whatever
                // the filter holds.
                List<TpmBusinessEntity> companyProfiles = companyProfileClient.getAllMetadata(requestContext);
                List<TpmObjectMetadata> allSubsidiaries = new ArrayList<>();
                for (TpmObjectMetadata companyProfile : companyProfiles) {
                    allSubsidiaries.addAll(companyProfileClient.getSubsidiaries(requestContext, companyProfile.getObjectId()));
                }
                // Filtering runs after all subsidiaries are collected. When it applies, the
                // yielded list comes from Stream.toList and cannot be modified; the
                // CLOUD_AGREEMENT branch yields such a list too.
                if (!filteredTrackedObjectNames.isEmpty()) {
                    allSubsidiaries = allSubsidiaries.stream()
                        .filter(subsidiary -> filteredTrackedObjectNames.contains(subsidiary.getObjectId()))
                        .toList();
                }
                yield allSubsidiaries;
            }
            case CLOUD_TRADING_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = tradingPartnerClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    tpmBusinessEntities = tpmBusinessEntities.stream()
                        .filter(tpmBusinessEntity -> filteredTrackedObjectNames.contains(tpmBusinessEntity.getObjectId()))
                        .toList();
                }
                yield new ArrayList<>(tpmBusinessEntities);
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = communicationPartnerPartnerClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    tpmBusinessEntities = tpmBusinessEntities.stream()
                        .filter(tpmBusinessEntity -> filteredTrackedObjectNames.contains(tpmBusinessEntity.getObjectId()))
                        .toList();
                }
                yield new ArrayList<>(tpmBusinessEntities);
            }
            case CLOUD_AGREEMENT_TEMPLATE -> {
                List<AgreementTemplateMetadata> agreementTemplateMetadataList = agreementTemplateClient.getLatestVersions(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    agreementTemplateMetadataList = agreementTemplateMetadataList.stream()
                        .filter(agreementTemplateMetadata -> filteredTrackedObjectNames.contains(agreementTemplateMetadata.getVersionGroupId()))
                        .toList();
                }
                // Enrichment runs after filtering, so its two extra calls per template are made
                // only for templates that were kept.
                enrichAgreementTemplates(agreementTemplateMetadataList, requestContext);
                yield new ArrayList<>(agreementTemplateMetadataList);
            }
            case CLOUD_AGREEMENT -> {
                List<TpmObjectMetadata> agreements = agreementClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    agreements = agreements.stream()
                        .filter(agreementMetadata -> filteredTrackedObjectNames.contains(agreementMetadata.getObjectId()))
                        .toList();
                }
                yield agreements;
            }
            case CLOUD_MIG -> {
                List<IntegrationAdvisoryObject> integrationAdvisoryObjects = migClient.getAllLatestMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    integrationAdvisoryObjects = integrationAdvisoryObjects.stream()
                        .filter(integrationAdvisoryObject -> filteredTrackedObjectNames.contains(integrationAdvisoryObject.getImportCorrelationGroupId()))
                        .toList();
                }
                yield new ArrayList<>(integrationAdvisoryObjects);
            }
            case CLOUD_MAG -> {
                List<IntegrationAdvisoryObject> integrationAdvisoryObjects = magClient.getAllLatestMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    integrationAdvisoryObjects = integrationAdvisoryObjects.stream()
                        .filter(integrationAdvisoryObject -> filteredTrackedObjectNames.contains(integrationAdvisoryObject.getImportCorrelationGroupId()))
                        .toList();
                }
                yield new ArrayList<>(integrationAdvisoryObjects);
            }
            // B2B scenarios are found through their agreements. For example, a filter of two names
            // that map to details id X keeps every agreement whose B2B scenario details id is X.
            // It then makes one scenario call per kept agreement. With an empty filter, every
            // agreement is queried.
            case CLOUD_B2B_SCENARIO -> {
                List<TpmObjectMetadata> b2bScenarios = new ArrayList<>();
                List<TpmObjectMetadata> agreements = agreementClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    // TpmUtils maps each tracked name to a details id, so several names may
                    // collapse into one id.
                    Set<String> b2bScenarioDetailsIds = filteredTrackedObjectNames.stream()
                        .map(TpmUtils::extractB2bScenarioDetailsIdFromSource)
                        .collect(Collectors.toSet());
                    agreements = agreements.stream()
                        .filter(agreement -> b2bScenarioDetailsIds.contains(agreement.getB2bScenarioDetailsId()))
                        .toList();
                }
                for (TpmObjectMetadata agreement : agreements) {
                    b2bScenarios.addAll(b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreement));
                }
                yield b2bScenarios;
            }
            // Only the Cloud TPM types listed above reach a client; any other type fails fast
            // here.
            default ->
                throw new IllegalArgumentException("Unsupported trackedObjectType: " + trackedObjectType);
        };
    }

    /**
     * Returns the aggregated profile for the four business-entity types; each has its own client
     * method with its own arguments. Any other type throws IllegalStateException, unlike the
     * IllegalArgumentException thrown by the other two dispatch methods.
     */
    public AggregatedTpmObject retrieveAggregatedTpmObject(TrackedObject trackedObject, Agent agent) {
        AggregatedTpmObject aggregatedCompany;
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        switch (trackedObject.getObjectType()) {
            // The company profile call takes no id: the aggregated company is fetched from the
            // context alone.
            case CLOUD_COMPANY_PROFILE -> aggregatedCompany = companyProfileClient.getAggregatedCompany(requestContext);
            // A subsidiary is addressed through its parent, so the parent company id must already
            // be stored in the tracked object's additional data.
            case CLOUD_SUBSIDIARY -> aggregatedCompany = companyProfileClient.getAggregatedSubsidiary(requestContext, trackedObject.getDeserializedAdditionalData().getParentCompanyId(), trackedObject.getExternalId());
            case CLOUD_TRADING_PARTNER -> aggregatedCompany = tradingPartnerClient.getAggregatedPartnerProfile(requestContext, trackedObject.getExternalId());
            case CLOUD_COMMUNICATION_PARTNER -> aggregatedCompany = communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, trackedObject.getExternalId());
            default ->
                throw new IllegalStateException("Object type %s is not expected for retrieving AggregatedTpmObject".formatted(trackedObject.getObjectType()));
        }
        return aggregatedCompany;
    }

    /**
     * Fetches the current metadata of one tracked object. Agreement templates are looked up by
     * external version id, while agreements and B2B scenarios are looked up by the tracked
     * object's name.
     */
    public TpmObjectMetadata retrieveTpmObjectPerType(TrackedObject trackedObject, Agent agent) {
        log.debug("#retrieveTpmObjectPerType: trackedObject = {}, agent = {}", trackedObject, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        TrackedObjectType trackedObjectObjectType = trackedObject.getObjectType();
        return switch (trackedObjectObjectType) {
            case CLOUD_AGREEMENT_TEMPLATE -> {
                AgreementTemplateMetadata agreementTemplateClientSingleMetadata = agreementTemplateClient.getSingleMetadata(requestContext, trackedObject.getExternalVersionId());
                // Wrapping the single result in a list reuses the list-based enrichment, so this
                // object gets the same administrative data and advisory links as templates from
                // the bulk listing.
                enrichAgreementTemplates(Collections.singletonList(agreementTemplateClientSingleMetadata), requestContext);
                yield agreementTemplateClientSingleMetadata;
            }
            case CLOUD_AGREEMENT -> agreementClient.getSingleMetadata(requestContext, trackedObject.getName());
            // A B2B scenario is addressed within its agreement, whose cloud id comes from the
            // tracked object's additional data.
            case CLOUD_B2B_SCENARIO -> b2BScenarioClient.getSingleMetadata(requestContext, trackedObject.getDeserializedAdditionalData().getCloudAgreementId(), trackedObject.getName());
            default ->
                throw new IllegalArgumentException("Unsupported trackedObjectObjectType: " + trackedObjectObjectType);
        };
    }

    /**
     * Thin pass-through that only adds the agent's RequestContext to the client call.
     */
    public List<B2BScenarioMetadata> retrieveB2BScenariosForAgreement(TpmObjectMetadata agreementMetadata, Agent agent) {
        log.debug("#retrieveB2BScenariosForAgreement: agreementMetadata = {}, agent = {}", agreementMetadata, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreementMetadata);
    }

    /**
     * Returns every version of one agreement template, with each version enriched. The loop
     * enriches one version per call, which gives the same result as passing the whole list, at two
     * client calls per version.
     */
    public List<AgreementTemplateMetadata> retrieveAgreementTemplateVersions(String externalId, RequestContext requestContext) {
        List<AgreementTemplateMetadata> agreementTemplateVersions = agreementTemplateClient.getAgreementTemplateVersions(requestContext, externalId);
        for (AgreementTemplateMetadata agreementTemplateVersion : agreementTemplateVersions) {
            enrichAgreementTemplates(Collections.singletonList(agreementTemplateVersion), requestContext);
        }
        return agreementTemplateVersions;
    }

    /**
     * Loads all versions under the tracked object's external id and keeps the first whose object
     * id equals its external version id. Only that match is enriched, and null is returned when no
     * version matches, so callers must check for null.
     */
    public AgreementTemplateMetadata retrieveAgreementTemplateByExternalVersionId(TrackedObject trackedObject, Agent agent) {
        log.debug("#retrieveAgreementTemplateByExternalVersionId: trackedObject = {}, agent = {}", trackedObject, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<AgreementTemplateMetadata> agreementTemplateVersions = agreementTemplateClient.getAgreementTemplateVersions(requestContext, trackedObject.getExternalId());
        Optional<AgreementTemplateMetadata> result = agreementTemplateVersions.stream()
            .filter(agreementTemplateMetadata -> agreementTemplateMetadata.getObjectId().equals(trackedObject.getExternalVersionId()))
            .findFirst();
        result.ifPresent(agreementTemplateMetadata -> enrichAgreementTemplates(Collections.singletonList(agreementTemplateMetadata), requestContext));
        return result.orElse(null);
    }

    /**
     * Mutates each given template in place: it sets the administrative data of its B2B scenario
     * details and appends its integration advisory links to its object references. Each template
     * needs two client calls, keyed by its object id and B2B scenario details id. Enrich an object
     * only once, since a second pass appends the same links again.
     */
    private void enrichAgreementTemplates(List<AgreementTemplateMetadata> agreementTemplateMetadataList, RequestContext requestContext) {
        for (AgreementTemplateMetadata agreementTemplateMetadata : agreementTemplateMetadataList) {
            AdministrativeData administrativeData = agreementTemplateClient.getB2bScenarioDetailsAdministrativeData(requestContext, agreementTemplateMetadata.getObjectId(), agreementTemplateMetadata.getB2bScenarioDetailsId());
            agreementTemplateMetadata.setB2bScenarioDetailsAdministrativeData(administrativeData);
            // Copying the existing references into a new ArrayList before adding means the list
            // from getTpmObjectReferences is never written to, so this also works when that list
            // is unmodifiable.
            List<TpmObjectReference> tpmObjectReferences = new ArrayList<>(agreementTemplateMetadata.getTpmObjectReferences());
            List<TpmObjectReference> agreementTemplateIntegrationAdvisoryLinks = agreementTemplateClient.getAgreementTemplateIntegrationAdvisoryLinks(requestContext, agreementTemplateMetadata.getObjectId(), agreementTemplateMetadata.getB2bScenarioDetailsId());
            tpmObjectReferences.addAll(agreementTemplateIntegrationAdvisoryLinks);
            agreementTemplateMetadata.setTpmObjectReferences(tpmObjectReferences);
        }
    }
}
