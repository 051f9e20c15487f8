/*
 * Builds synchronization pairs for the API packages of one agent by fetching every package from
 * the API management packages endpoint in a single call, with its API proxies expanded. Each
 * package is turned into a new tracked object whose payload is the package's whole JSON. That
 * object is paired with the stored latest version of the same name. Stored packages are never left
 * as not updated, because the portal keeps no change date. After the loop, the stored-version map
 * is handed on so that stored names missing from the response can get their own pairs.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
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
 * API packages of an API Business Hub Enterprise agent, read from the API portal API
 * (/APIProviders is not needed: packages are read from /Packages with their API proxies) and compared
 * with the stored latest versions by their content.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiHubObjectService {

    private final IntegrationRestClient integrationRestClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectDao trackedObjectDao;

    public List<ObjectVersionsPair> prepareApiHubObjectsForSync(Agent agent, TrackedObjectType objectType, Set<String> changedApiPackageNames) {
        // Only API packages are handled here. Any other type is rejected before any remote call or
        // database search is made.
        if (!TrackedObjectType.API_PACKAGE.equals(objectType)) {
            throw new IllegalArgumentException("Unexpected API hub object type " + objectType);
        }
        // A null set becomes an empty one. At the skip check below, an empty set means no name
        // filter, so every package in the response is kept.
        Set<String> objectNames = changedApiPackageNames == null ? Set.of() : changedApiPackageNames;
        // The reply is read as an OData JSON body under d.results. If that path is absent, path()
        // yields a missing node, and iterating it gives no packages at all.
        JsonNode response = integrationRestClient.getJson(requestContextCreationService.createRequestContext(agent), IntegrationApi.API_MANAGEMENT,
            "/Packages?$expand=APIProxies&$format=json");
        Map<String, TrackedObject> lastRegisteredVersionsMap = new HashMap<>();
        // The stored latest versions are searched with the same name set. Each is keyed by its
        // name, and if two share a name the later one overwrites the earlier.
        trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            objectType, objectNames, agent.getId(), agent.getOrganizationId()), true)
            .forEach(trackedObject -> lastRegisteredVersionsMap.put(trackedObject.getName(), trackedObject));

        List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
        for (JsonNode apiPackage : response.path("d").path("results")) {
            // asText() on a missing Name gives an empty string, so such entries are dropped by the
            // blank check that follows.
            String name = apiPackage.path("Name").asText();
            // With the names {"A"}, a package "B" is skipped while "A" is kept. With an empty set,
            // "B" passes as well.
            if (StringUtils.isBlank(name) || (!objectNames.isEmpty() && !objectNames.contains(name))) {
                continue;
            }
            // A fresh factory is created for each package. It holds no state between calls.
            TrackedObject trackedObject = new ApiPackageFactory().create(agent, name, apiPackage);
            ObjectVersionsPair pair = ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, trackedObject);
            if (pair.getOldVersionObject() != null && pair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED) {
                // The portal keeps no change date for packages; the content decides when the version is stored.
                pair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
            // Every pair kept by the loop is added, including pairs left as not updated that have
            // no old version.
            preparedObjects.add(pair);
        }
        // This runs only after all remote packages are paired, so the map reflects every stored
        // package the search returned.
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjects, lastRegisteredVersionsMap);
        return preparedObjects;
    }

    /**
     * Assembles a tracked object and its payload blob from one package node. It builds on
     * TrackedObjectsFactory for the system id in additional data.
     */
    private static class ApiPackageFactory extends TrackedObjectsFactory {
        TrackedObject create(Agent agent, String name, JsonNode apiPackage) {
            TrackedObject trackedObject = new TrackedObject();
            setSystemIdToAdditionalData(trackedObject, agent);
            trackedObject.setOrganizationId(agent.getOrganizationId());
            trackedObject.setAgentId(agent.getId());
            // A new random group id is generated on every build, whether or not a stored version
            // of the package exists.
            trackedObject.setGroupId(UUID.randomUUID().toString());
            trackedObject.setRegistryType(RegistryType.API_HUB);
            trackedObject.setObjectType(TrackedObjectType.API_PACKAGE);
            trackedObject.setName(name);
            // If Title is missing or null, asText(name) falls back to the package name. For
            // example, a package "Orders" with no Title is displayed as "Orders".
            trackedObject.setDisplayedName(apiPackage.path("Title").asText(name));
            trackedObject.setExternalId(name);
            // Version stays null when the package carries no Version field.
            trackedObject.setVersion(apiPackage.path("Version").asText(null));
            // A single timestamp serves as the creation date, the change date and the blob's
            // creation date. The portal supplies no change date of its own.
            Date now = new Date();
            trackedObject.setCreationDate(now);
            trackedObject.setLastChangeDate(now);
            BlobStoreEntry payloadEntry = new BlobStoreEntry();
            payloadEntry.setOrganizationId(agent.getOrganizationId());
            payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
            // The stored content is the complete package node, API proxies included, encoded as
            // UTF-8. It is this content that versions are compared by.
            payloadEntry.setPayload(apiPackage.toString().getBytes(StandardCharsets.UTF_8));
            payloadEntry.setCreationDate(now);
            payloadEntry.getDeserializedAdditionalData().setName(name);
            payloadEntry.getDeserializedAdditionalData().setExtension("json");
            // This runs after the name and the json extension are set, so the serialized
            // additional data includes both.
            payloadEntry.serializeAdditionalData();
            trackedObject.setPayloadEntry(payloadEntry);
            // Serialization comes last, after setSystemIdToAdditionalData and all setters have
            // run.
            trackedObject.serializeAdditionalData();
            return trackedObject;
        }
    }
}
