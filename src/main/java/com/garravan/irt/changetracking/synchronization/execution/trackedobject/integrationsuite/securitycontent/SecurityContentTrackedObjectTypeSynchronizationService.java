/*
 * For one security content type, prepareSecurityContentObjectsForSync reads the matching OData
 * entity set once and loads the latest stored versions of that type into a map by name. Each named
 * remote entry then becomes a tracked object. createSecurityContentTrackedObject fills the
 * identity fields itself and takes author and dates from the deployment or modification fields. It
 * stores the remaining scalar fields, minus any whose key mentions password or secret, as a sorted
 * text payload. Each new object is paired with its stored version through
 * ObjectVersionsPairFactory, and the stored map is passed to the same factory after the loop.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter;

/**
 * Compares the security content of the tenant (user credentials, OAuth2 client credentials, secure
 * parameters; their metadata only, secrets are never read) with the stored latest versions.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectTypeSynchronizationService {

    /**
     * Only these three types have an entity set; any other type gives a null path.
     */
    private static final Map<TrackedObjectType, String> TYPE_TO_ENTITY_SET = Map.of(
        TrackedObjectType.USER_CREDENTIALS, "/UserCredentials",
        TrackedObjectType.OAUTH2_CLIENT_CREDENTIALS, "/OAuth2ClientCredentials",
        TrackedObjectType.SECURE_PARAMETER, "/SecureParameters"
    );

    private final IntegrationRestClient integrationRestClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectDao trackedObjectDao;

    public List<ObjectVersionsPair> prepareSecurityContentObjectsForSync(Agent agent,
                                                                         TrackedObjectType objectType,
                                                                         CpiTrackedObjectsSynchronizationFilter filter) {
        // No filter means no name restriction. A filter that lists no names for this type means
        // nothing is wanted, so the method returns before any remote call.
        Set<String> objectNames = filter == null ? Set.of() : filter.getTrackedObjectNames(objectType);
        if (filter != null && objectNames.isEmpty()) {
            return new ArrayList<>();
        }
        JsonNode response = integrationRestClient.getJson(requestContextCreationService.createRequestContext(agent), IntegrationApi.CPI_PUBLIC,
            TYPE_TO_ENTITY_SET.get(objectType));
        Map<String, TrackedObject> lastRegisteredVersionsMap = new HashMap<>();
        // Stored objects are keyed by name; if two share a name, the one returned later wins.
        trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            objectType, objectNames, agent.getId(), agent.getOrganizationId()), true)
            .forEach(trackedObject -> lastRegisteredVersionsMap.put(trackedObject.getName(), trackedObject));

        List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
        // Entries are read from the OData v2 "d"/"results" array; a missing path yields no
        // iterations and so no pairs from the remote side.
        for (JsonNode entry : response.path("d").path("results")) {
            String name = entry.path("Name").asText();
            if (StringUtils.isBlank(name) || (!objectNames.isEmpty() && !objectNames.contains(name))) {
                continue;
            }
            TrackedObject trackedObject = createSecurityContentTrackedObject(entry, name, objectType, agent);
            ObjectVersionsPair pair = ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, trackedObject);
            preparedObjects.add(pair);
        }
        // Runs only after the loop, so the factory sees every pair built from the remote answer
        // together with the stored map.
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjects, lastRegisteredVersionsMap);
        return preparedObjects;
    }

    private TrackedObject createSecurityContentTrackedObject(JsonNode entry, String name, TrackedObjectType objectType, Agent agent) {
        // The inner factory only sets the system id from the agent; all other identity fields are
        // set here.
        TrackedObject trackedObject = new SecurityContentTrackedObjectsFactory().create(agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.SECURITY_CONTENT);
        trackedObject.setObjectType(objectType);
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);
        // DeployedBy is used when present, then LastModifiedBy, else null; the change date follows
        // the same order with DeployedOn and LastModifiedTime.
        trackedObject.setChangeBy(entry.path("DeployedBy").asText(entry.path("LastModifiedBy").asText(null)));
        Date changeDate = parseDate(entry.path("DeployedOn").asText(entry.path("LastModifiedTime").asText(null)));
        trackedObject.setCreationDate(changeDate);
        trackedObject.setLastChangeDate(changeDate);
        // Only the metadata is stored; secrets are not part of the API answer.
        Map<String, Object> metadata = new HashMap<>();
        // Object and array values are skipped, and key matching ignores case, so keys such as
        // "ClientSecret" or "PASSWORD" are left out.
        entry.fields().forEachRemaining(field -> {
            if (!field.getValue().isContainerNode() && !StringUtils.containsIgnoreCase(field.getKey(), "password")
                && !StringUtils.containsIgnoreCase(field.getKey(), "secret")) {
                metadata.put(field.getKey(), field.getValue().asText());
            }
        });
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(agent.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        // Copying into a TreeMap sorts the keys, so the text does not depend on the order of the
        // JSON fields and two answers with equal values give equal bytes.
        payloadEntry.setPayload(new java.util.TreeMap<>(metadata).toString().getBytes(StandardCharsets.UTF_8));
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(name);
        // The entry is marked as holding confidential data although only the filtered metadata is
        // stored.
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(true);
        payloadEntry.serializeAdditionalData();
        trackedObject.setPayloadEntry(payloadEntry);
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * OData answers carry "/Date(millis)/" or ISO dates; anything else counts as now.
     */
    private static Date parseDate(String value) {
        if (StringUtils.isBlank(value)) {
            return new Date();
        }
        // For "/Date(1000+0100)/" the text between the markers is "1000+0100"; cutting at "+" and
        // then at "-" leaves "1000", read as milliseconds since the epoch, and the offset is
        // dropped.
        String millis = StringUtils.substringBetween(value, "/Date(", ")/");
        try {
            if (millis != null) {
                return new Date(Long.parseLong(StringUtils.substringBefore(StringUtils.substringBefore(millis, "+"), "-")));
            }
            // Values without the marker must be ISO date-times with an offset or "Z"; a local
            // date-time without offset fails here.
            return Date.from(OffsetDateTime.parse(value).toInstant());
        } catch (RuntimeException ex) {
            return new Date();
        }
    }

    /**
     * Exists only to reach the inherited setSystemIdToAdditionalData from TrackedObjectsFactory.
     */
    private static class SecurityContentTrackedObjectsFactory extends TrackedObjectsFactory {
        TrackedObject create(Agent agent) {
            TrackedObject trackedObject = new TrackedObject();
            setSystemIdToAdditionalData(trackedObject, agent);
            return trackedObject;
        }
    }
}
