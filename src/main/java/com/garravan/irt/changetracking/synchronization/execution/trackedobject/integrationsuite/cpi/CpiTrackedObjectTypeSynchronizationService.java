/*
 * Builds the version pairs that the Cloud Integration synchronization works on.
 * prepareCpiObjectsForSync lists all integration packages and turns either the packages or their
 * artifacts of one type into tracked objects, optionally filtered by name. It pairs each one with
 * the latest stored version of the same name and adds deleted pairs for stored objects that
 * weren't found. The resource and configuration methods do the same one level down: they read
 * resources from the artifact's bundled zip or build a parameter payload, and pair them with the
 * resources linked to the stored artifact version. Pairs are matched by name, so a later duplicate
 * name replaces an earlier one in the lookup maps.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter;

/**
 * Prepares Cloud Integration objects: packages and the design-time artifacts of the packages
 * (compared with the stored latest versions by modification date), and the resources and
 * externalized parameters stored inside one artifact.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTrackedObjectTypeSynchronizationService {

    /**
     * Folder of the artifact archive holding resources, and the resource type of each sub folder.
     */
    private static final String RESOURCES_FOLDER = "src/main/resources/";
    /**
     * No key is a prefix of another, so at most one folder matches an entry whatever the map's
     * iteration order; xsd, wsdl, edmx and json all count as schemas, and entries in any other sub
     * folder are skipped.
     */
    private static final Map<String, TrackedObjectType> RESOURCE_FOLDER_TO_TYPE = Map.of(
        "script/", TrackedObjectType.SCRIPT,
        "mapping/", TrackedObjectType.MAPPING,
        "xsd/", TrackedObjectType.SCHEMA,
        "wsdl/", TrackedObjectType.SCHEMA,
        "edmx/", TrackedObjectType.SCHEMA,
        "json/", TrackedObjectType.SCHEMA,
        "lib/", TrackedObjectType.ARCHIVE
    );

    private final IntegrationPackageClient integrationPackageClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Without a filter every package, or every artifact of the type, takes part. When
     * packageNameToCpiArtifacts is given, it receives every artifact listed per package, including
     * those the name filter drops.
     */
    public List<ObjectVersionsPair> prepareCpiObjectsForSync(Agent agent,
                                                             TrackedObjectType objectType,
                                                             CpiTrackedObjectsSynchronizationFilter filter,
                                                             Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {
        log.debug("#prepareCpiObjectsForSync: agent={}, objectType={}, filter={}", agent, objectType, filter);
        Set<String> objectNames = filter == null ? new HashSet<>() : filter.getTrackedObjectNames(objectType);
        // A filter that names no objects of a non-package type means nothing to do, so the method
        // returns before any remote call or stored lookup.
        if (filter != null && objectNames.isEmpty() && objectType != TrackedObjectType.PACKAGE) {
            return new ArrayList<>();
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        Set<String> packageNames = filter == null ? new HashSet<>() : filter.getTrackedObjectNames(TrackedObjectType.PACKAGE);
        // All packages are fetched even for artifact types, because artifacts are listed package
        // by package.
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContext, null);

        List<TrackedObject> remoteObjects = new ArrayList<>();
        if (objectType == TrackedObjectType.PACKAGE) {
            for (IntegrationPackage integrationPackage : integrationPackages) {
                // For packages the package names of the filter decide, and an empty set keeps all
                // packages.
                if (!packageNames.isEmpty() && !packageNames.contains(integrationPackage.getTechnicalName())) {
                    continue;
                }
                // A package is wrapped in a CpiArtifact so the same factory method can build its
                // tracked object.
                CpiArtifact packageArtifact = new CpiArtifact();
                packageArtifact.setTechnicalName(integrationPackage.getTechnicalName());
                packageArtifact.setDisplayedName(integrationPackage.getDisplayedName());
                packageArtifact.setExternalId(integrationPackage.getExternalId());
                packageArtifact.setVersion(integrationPackage.getVersion());
                remoteObjects.add(CpiTrackedObjectsFactory.createCpiArtifactTrackedObject(packageArtifact, objectType, agent));
            }
        } else {
            CpiArtifactType artifactType = CpiArtifactType.fromTrackedObjectType(objectType.name());
            for (IntegrationPackage integrationPackage : integrationPackages) {
                List<CpiArtifact> artifacts = cpiRuntimeArtifactClient.getArtifactsByPackage(requestContext, integrationPackage.getTechnicalName(),
                    integrationPackage.getDisplayedName(), integrationPackage.getExternalId(), artifactType);
                if (packageNameToCpiArtifacts != null) {
                    // Artifacts are appended, so a map reused across calls for several types
                    // collects all of them per package.
                    packageNameToCpiArtifacts.computeIfAbsent(integrationPackage.getTechnicalName(), name -> new ArrayList<>()).addAll(artifacts);
                }
                for (CpiArtifact artifact : artifacts) {
                    if (objectNames.isEmpty() || objectNames.contains(artifact.getTechnicalName())) {
                        remoteObjects.add(CpiTrackedObjectsFactory.createCpiArtifactTrackedObject(artifact, objectType, agent));
                    }
                }
            }
        }

        // Without a name filter every stored object of the type takes part, so missing ones are
        // reported deleted; with a filter only the named ones do.
        Set<String> searchedNames = objectType == TrackedObjectType.PACKAGE ? packageNames : objectNames;
        TrackedObjectSearchCriteria searchCriteria = createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            objectType, searchedNames, agent.getId(), agent.getOrganizationId());
        Map<String, TrackedObject> lastRegisteredVersionsMap = new HashMap<>();
        // Stored versions are keyed by name; if two come back with the same name, the last one
        // returned is kept.
        trackedObjectDao.searchByCriteria(searchCriteria, true).forEach(trackedObject -> lastRegisteredVersionsMap.put(trackedObject.getName(), trackedObject));

        List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
        for (TrackedObject remoteObject : remoteObjects) {
            // The stored version is looked up directly because package pairs get their type
            // overridden below.
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(remoteObject.getName());
            ObjectVersionsPair objectVersionsPair = ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, remoteObject);
            // A package has no modification date of its own; a changed version counts as an update.
            if (lastRegisteredVersion != null && objectType == TrackedObjectType.PACKAGE && !lastRegisteredVersion.isDeleted()) {
                // Compares version strings, e.g. stored "1.0.3" and remote "1.0.3" give not
                // updated, while "1.0.4" gives updated; two null versions also count as equal.
                objectVersionsPair.setType(StringUtils.equals(lastRegisteredVersion.getVersion(), remoteObject.getVersion())
                    ? ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED : ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
            objectVersionsPair.setExternalPackageId(remoteObject.getDeserializedAdditionalData().getPackageExternalId());
            preparedObjects.add(objectVersionsPair);
        }
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjects, lastRegisteredVersionsMap);
        return preparedObjects;
    }

    /**
     * Pairs for the resources inside the artifact of the given pair, read from its downloaded model,
     * compared with the resources linked to the stored version. Resources that can't be read are
     * added to failedSynchronizationResults; referenced shared artifacts are added to
     * artifactReferencesThatShouldBeSynchronized.
     */
    public List<ObjectVersionsPair> prepareCpiResourcesObjectsForSync(Agent agent,
                                                                     ObjectVersionsPair artifactVersionsPair,
                                                                     CpiObjectModel cpiObjectModel,
                                                                     List<CttObjectSynchronizationResult> failedSynchronizationResults,
                                                                     Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized) {
        // The new version is preferred, and the old one is used when the pair has no new one.
        TrackedObject artifact = artifactVersionsPair.getNewVersionObject() != null ? artifactVersionsPair.getNewVersionObject() : artifactVersionsPair.getOldVersionObject();
        // The iFlow configuration is linked like a resource but never in the bundle: its own step handles it.
        Set<TrackedObjectType> resourceTypes = TrackedObjectType.getCpiLocalResourceTypes();
        resourceTypes.remove(TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        // Stored resources are those linked to the stored, old artifact version, so an artifact
        // without a stored version has none.
        Map<String, TrackedObject> lastRegisteredResources = loadLastRegisteredResources(artifactVersionsPair.getOldVersionObject(), resourceTypes);
        List<ObjectVersionsPair> preparedResources = new ArrayList<>();
        // Without a bundle no pairs are produced at all, not even deleted ones, so the stored
        // resources stay as they are.
        if (cpiObjectModel == null || cpiObjectModel.getBundledModel() == null) {
            return preparedResources;
        }
        // Every resource takes the artifact's last change date.
        Date lastChangeDate = artifact.getLastChangeDate();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(cpiObjectModel.getBundledModel()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                // Only files below the resources folder are read; folders and any other path are
                // skipped.
                if (zipEntry.isDirectory() || !entryName.startsWith(RESOURCES_FOLDER)) {
                    continue;
                }
                String relativeName = entryName.substring(RESOURCES_FOLDER.length());
                TrackedObjectType resourceType = RESOURCE_FOLDER_TO_TYPE.entrySet().stream()
                    .filter(entry -> relativeName.startsWith(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
                if (resourceType == null) {
                    continue;
                }
                // Drops the type folder, e.g. "script/a.groovy" gives "a.groovy" and
                // "script/util/b.groovy" gives "util/b.groovy"; the text after the last dot, here
                // "groovy", becomes the resource's extension.
                String resourceName = relativeName.substring(relativeName.indexOf('/') + 1);
                try {
                    // Reads only the bytes of the current zip entry.
                    byte[] payload = zipInputStream.readAllBytes();
                    TrackedObject resource = CpiTrackedObjectsFactory.createResourceTrackedObject(artifact, resourceName, resourceType, payload,
                        StringUtils.substringAfterLast(resourceName, "."));
                    resource.setLastChangeDate(lastChangeDate);
                    preparedResources.add(buildResourcePair(lastRegisteredResources, resource));
                } catch (Exception ex) {
                    failedSynchronizationResults.add(new CttObjectSynchronizationResult(null, artifact.getId(),
                        TrackedObject.buildNameForCpiOrApiMgmtResource(artifact.getName(), resourceName), resourceType, null, true, false, true,
                        ExceptionUtils.getRootCauseMessage(ex)));
                }
            }
        } catch (IOException ex) {
            // A broken archive records one failure for the artifact. Resources read before the
            // error stay in the list, and deleted pairs are still built below.
            failedSynchronizationResults.add(new CttObjectSynchronizationResult(artifact.getId(), null, artifact.getName(), artifact.getObjectType(),
                artifact.getGroupId(), false, false, true, "Couldn't read resources: " + ExceptionUtils.getRootCauseMessage(ex)));
        }
        // buildResourcePair removed every matched stored resource from the map, so the entries
        // left here are stored resources missing from the bundle.
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedResources, lastRegisteredResources);
        return preparedResources;
    }

    /**
     * One pair for the externalized parameters of an iFlow (stored as "name=value" lines).
     */
    public List<ObjectVersionsPair> prepareCpiExternalConfigurationObjectsForSync(Agent agent,
                                                                                 ObjectVersionsPair iFlowVersionsPair,
                                                                                 List<CttObjectSynchronizationResult> failedSynchronizationResults,
                                                                                 List<CpiExternalConfiguration> cpiExternalConfigurationList) {
        List<ObjectVersionsPair> preparedConfigurations = new ArrayList<>();
        // Same fallback to the old version when the pair has no new one.
        TrackedObject iFlow = iFlowVersionsPair.getNewVersionObject() != null ? iFlowVersionsPair.getNewVersionObject() : iFlowVersionsPair.getOldVersionObject();
        Map<String, TrackedObject> lastRegisteredConfigurations = loadLastRegisteredResources(iFlowVersionsPair.getOldVersionObject(),
            Set.of(TrackedObjectType.CPI_IFLOW_CONFIGURATION));
        // A null list gives no pair at all, so a stored configuration isn't marked deleted; an
        // empty list gives one pair with an empty payload.
        if (cpiExternalConfigurationList == null) {
            return preparedConfigurations;
        }
        // The LinkedHashMap keeps first-seen key order while a repeated key keeps its last value,
        // e.g. a=1, b=2, a=3 give "a=3\nb=2\n"; a null value becomes an empty text.
        Map<String, String> parameters = new LinkedHashMap<>();
        cpiExternalConfigurationList.forEach(configuration -> parameters.put(configuration.parameterKey(), configuration.parameterValue()));
        StringBuilder payload = new StringBuilder();
        parameters.forEach((key, value) -> payload.append(key).append('=').append(StringUtils.defaultString(value)).append('\n'));
        TrackedObject configuration = CpiTrackedObjectsFactory.createResourceTrackedObject(iFlow, "parameters",
            TrackedObjectType.CPI_IFLOW_CONFIGURATION, payload.toString().getBytes(StandardCharsets.UTF_8), "prop");
        // The configuration is named after the iFlow, so it is matched with the stored
        // configuration by the iFlow's name.
        configuration.setName(iFlow.getName());
        preparedConfigurations.add(buildResourcePair(lastRegisteredConfigurations, configuration));
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedConfigurations, lastRegisteredConfigurations);
        return preparedConfigurations;
    }

    /**
     * A resource counts as updated when its content differs from the stored one (see the
     * synchronization of resources); its date is that of the artifact.
     */
    private ObjectVersionsPair buildResourcePair(Map<String, TrackedObject> lastRegisteredResources, TrackedObject resource) {
        ObjectVersionsPair pair = new ObjectVersionsPair();
        pair.setNewVersionObject(resource);
        // Uses remove, not get, so each stored resource matches at most once and the ones left
        // over can be treated as not found.
        TrackedObject lastRegisteredResource = lastRegisteredResources.remove(resource.getName());
        pair.setOldVersionObject(lastRegisteredResource);
        // Every matched resource is typed as updated even with the same content; syncResource's
        // fingerprint check then decides whether anything is stored.
        pair.setType(lastRegisteredResource == null ? ObjectVersionsPair.Type.OBJECT_IS_CREATED : ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
        return pair;
    }

    private Map<String, TrackedObject> loadLastRegisteredResources(TrackedObject storedArtifact, Set<TrackedObjectType> resourceTypes) {
        Map<String, TrackedObject> lastRegisteredResources = new HashMap<>();
        // An artifact that has no stored id yet has no stored resources to compare with.
        if (storedArtifact == null || storedArtifact.getId() == null) {
            return lastRegisteredResources;
        }
        // Takes the ids of all objects linked below the stored artifact, then keeps only the
        // latest versions of the given types from the same organization and agent, keyed by name.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(storedArtifact.getId(), true);
        if (childIds.isEmpty()) {
            return lastRegisteredResources;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(storedArtifact.getOrganizationId());
        searchCriteria.setAgentId(storedArtifact.getAgentId());
        searchCriteria.setTrackedObjectIds(childIds);
        searchCriteria.setObjectTypes(new ArrayList<>(resourceTypes));
        searchCriteria.setIsLastObjects(true);
        trackedObjectDao.searchByCriteria(searchCriteria, true).forEach(resource -> lastRegisteredResources.put(resource.getName(), resource));
        return lastRegisteredResources;
    }
}
