/*
 * Creates dependency links between a tracked integration artifact and the external objects it
 * uses, writing each new link through the DAO and counting it. createLinks takes shared
 * collections out of the linking context and first links any object to the artifacts it references
 * by bundle symbolic name. For iFlows only, it then matches resolved sender URLs against partner
 * directory objects, resolved credential values against security content object names, and
 * ProcessDirect sender URLs against B2B scenario URLs. Every iFlow path goes through one of two
 * link builders that skip links found in the existent or processed sets, so those context sets
 * hold deduplication state shared across calls. The object's id is recorded as processed last.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.dto.CpiExternalResourcesLinkingContext;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.cpiobjectmodel.CpiEndpointMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class CpiExternalResourcesLinker {

    /**
     * Writes new links and, in processArtifactReferences, updates the tracked object when its
     * lists of unresolved or unsupported references change.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Resolves iFlow parameters inside sender URLs and credential names; batchMode is passed
     * through to it unchanged.
     */
    private final IFlowParameterResolverService iFlowParameterResolverService;

    /**
     * The context collections are changed in place: links, warnings and processed ids build up,
     * and newLinksCounter goes up by one for each link handed to the DAO, so a caller that reuses
     * one context over many objects reads totals from it. processedIFlowToAdditionalObjectLinks
     * may be null, and the iFlow paths tolerate a null processed-links set.
     * processArtifactReferences adds to processedTrackedObjectLinks without a null check, so the
     * context must supply a non-null set.
     */
    public void createLinks(
        TrackedObject trackedObject,
        CpiExternalResourcesLinkingContext cpiExternalResourcesLinkingContext,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        boolean batchMode
    ) {
        log.debug("#createLinks: trackedObject to process={}", trackedObject.getName());
        Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap = cpiExternalResourcesLinkingContext.getObjectTypeToMapOfObjectNameToObjectMap();
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = cpiExternalResourcesLinkingContext.getProcessedTrackedObjectLinks();
        List<String> linkingObjectsWarnings = cpiExternalResourcesLinkingContext.getLinkingObjectsWarnings();
        Set<String> idsOfProcessedTrackedObjects = cpiExternalResourcesLinkingContext.getIdsOfProcessedTrackedObjects();
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = cpiExternalResourcesLinkingContext.getExistentTrackedObjectLinks();
        List<TrackedObject> interfaceDeterminationObjects = cpiExternalResourcesLinkingContext.getInterfaceDeterminationObjects();
        List<TrackedObject> receiverDeterminationObjectsWithEmbeddedInterfaces = cpiExternalResourcesLinkingContext.getReceiverDeterminationObjectsWithEmbeddedInterfaces();
        List<TrackedObject> securityContentObjects = cpiExternalResourcesLinkingContext.getSecurityContentObjects();
        List<TrackedObject> b2bScenarioObjects = cpiExternalResourcesLinkingContext.getB2bScenarioObjects();
        Map<String, TrackedObject> payloadIdToStringParameter = cpiExternalResourcesLinkingContext.getPayloadIdToStringParameter();
        List<BlobStoreEntry> stringParameterValues = cpiExternalResourcesLinkingContext.getStringParameterValues();
        MutableInt newLinksCounter = cpiExternalResourcesLinkingContext.getNewLinksCounter();

        // Artifact references are handled for every object type, before the iFlow-only steps, so
        // their links are already in the processed set when those steps run.
        processArtifactReferences(
            processedTrackedObjectLinks,
            linkingObjectsWarnings,
            trackedObject,
            existentTrackedObjectLinks,
            objectTypeToMapOfObjectNameToObjectMap,
            newLinksCounter,
            batchMode
        );

        // Partner directory, security content and B2B linking run only for iFlows; other types get
        // artifact-reference links alone.
        if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
            processPartnerDirDependencies(
                processedTrackedObjectLinks,
                processedIFlowToAdditionalObjectLinks,
                trackedObject,
                existentTrackedObjectLinks,
                interfaceDeterminationObjects,
                receiverDeterminationObjectsWithEmbeddedInterfaces,
                payloadIdToStringParameter,
                stringParameterValues,
                newLinksCounter,
                batchMode
            );

            processSecurityContentDependencies(
                processedTrackedObjectLinks,
                processedIFlowToAdditionalObjectLinks,
                trackedObject,
                existentTrackedObjectLinks,
                securityContentObjects,
                newLinksCounter,
                batchMode
            );

            processB2bScenarioDependencies(
                processedTrackedObjectLinks,
                processedIFlowToAdditionalObjectLinks,
                trackedObject,
                existentTrackedObjectLinks,
                b2bScenarioObjects,
                newLinksCounter,
                batchMode
            );
        }
        // Added after all linking steps, so the id marks the object as processed even when no link
        // was created for it.
        idsOfProcessedTrackedObjects.add(trackedObject.getId());
    }

    /**
     * The three partner directory matchers share one list of sender URLs, which is resolved once
     * per iFlow rather than once per matcher.
     */
    private void processPartnerDirDependencies(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        List<TrackedObject> interfaceDeterminationObjects,
        List<TrackedObject> receiverDeterminationObjectsWithEmbeddedInterfaces,
        Map<String, TrackedObject> payloadIdToStringParameter,
        List<BlobStoreEntry> stringParameterValues,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        log.debug("start processPartnerDirDependencies for iflow {}", iFlow);
        // Sender URLs are compared only after parameter resolution, so the strings matched against
        // partner directory data are the resolved values.
        List<String> senderUrlsWithResolvedParams = iFlowParameterResolverService.retrieveSenderUrlsWithResolvedParamsFromIFlow(iFlow, batchMode);
        // A null or empty list ends partner directory linking for this iFlow, and none of the
        // three matchers runs.
        if (CollectionUtils.isEmpty(senderUrlsWithResolvedParams)) {
            log.debug("senderUrlsWithResolvedIFlowParam list is empty for iflow {}", iFlow.getName());
            return;
        }
        processInterfaceDeterminationObjects(
            processedTrackedObjectLinks,
            processedIFlowToAdditionalObjectLinks,
            senderUrlsWithResolvedParams,
            interfaceDeterminationObjects,
            iFlow,
            existentTrackedObjectLinks,
            newLinksCounter,
            batchMode
        );

        processReceiverDeterminationObjects(
            processedTrackedObjectLinks,
            processedIFlowToAdditionalObjectLinks,
            senderUrlsWithResolvedParams,
            receiverDeterminationObjectsWithEmbeddedInterfaces,
            iFlow,
            existentTrackedObjectLinks,
            newLinksCounter,
            batchMode
        );

        processStringParameters(
            processedTrackedObjectLinks,
            processedIFlowToAdditionalObjectLinks,
            senderUrlsWithResolvedParams,
            stringParameterValues,
            payloadIdToStringParameter,
            iFlow,
            existentTrackedObjectLinks,
            newLinksCounter,
            batchMode
        );
    }

    /**
     * Credential names are gathered from both sender and receiver endpoints. Each non-blank name
     * is resolved as an iFlow parameter, and the resolved value, not the raw name, is what is
     * later compared with security content object names. Example: one sender with a credential
     * name and one receiver with a blank name lead to one resolution attempt and at most one
     * value.
     */
    public void processSecurityContentDependencies(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        List<TrackedObject> securityContentObjects,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        List<CpiEndpointMetadata> cpiEndpointMetadataList = new ArrayList<>();
        cpiEndpointMetadataList.addAll(iFlow.getDeserializedAdditionalData().getSenderMetadataList());
        cpiEndpointMetadataList.addAll(iFlow.getDeserializedAdditionalData().getReceiverMetadataList());

        // Entries are dropped both when resolution throws and when it returns null, so one
        // unresolvable credential does not stop the others from being matched.
        List<String> credentialNames = cpiEndpointMetadataList.stream()
            .map(CpiEndpointMetadata::getCredentialName)
            .filter(StringUtils::isNotBlank)
            .map(credentialName -> {
                try {
                    return iFlowParameterResolverService.resolveIFlowParameter(iFlow.getName(), credentialName, iFlow.getAgentId(), iFlow.getOrganizationId(), batchMode);
                } catch (Exception ex) {
                    log.warn("Can't resolve value {} for iflow {}", credentialName, iFlow.getName());
                    //in case we can't resolve value we filter it out
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        // Nothing can match when every name was blank or failed to resolve, so the security
        // content list is not scanned.
        if (CollectionUtils.isEmpty(credentialNames)) {
            return;
        }
        processSecurityContentObjects(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks, credentialNames, securityContentObjects, iFlow, existentTrackedObjectLinks, newLinksCounter, batchMode);
    }

    private void processB2bScenarioDependencies(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        List<TrackedObject> b2bScenarioObjects,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        if (iFlow.getDeserializedAdditionalData().getRuntimeLocationId() != null) {
            //iFlows bound to a runtime location are not processed here
            return;
        }

        // Only ProcessDirect senders with a non-empty URL count here, and their raw URLs are used
        // without parameter resolution. Example: an HTTPS sender with a URL and a ProcessDirect
        // sender with "/a" give senderUrls ["/a"].
        List<String> senderUrls = new ArrayList<>();
        for (SenderMetadata senderMetadata : iFlow.getDeserializedAdditionalData().getSenderMetadataList()) {
            if ("ProcessDirect".equals(senderMetadata.getComponentType()) && StringUtils.isNotEmpty(senderMetadata.getUrl())) {
                senderUrls.add(senderMetadata.getUrl());
            }
        }

        // An iFlow without a usable ProcessDirect sender cannot match any scenario, so the
        // scenario list is not scanned.
        if (CollectionUtils.isEmpty(senderUrls)) {
            return;
        }
        processB2bScenarioObjects(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks, senderUrls, b2bScenarioObjects, iFlow, existentTrackedObjectLinks, newLinksCounter, batchMode);
    }

    /**
     * An interface determination object matches when at least one of its URLs equals a sender URL
     * exactly. Objects with a null or empty URL list are removed by the first filter before the
     * disjoint check reads their list. A matching object gives one link, however many of its URLs
     * overlap with the sender URLs.
     */
    public void processInterfaceDeterminationObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        List<String> senderUrls,
        List<TrackedObject> interfaceDeterminationObjects,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        log.debug("#processInterfaceDeterminationObjects for iFlow={}", iFlow.getName());
        interfaceDeterminationObjects.stream()
            .filter(interfaceDeterminationObject -> CollectionUtils.isNotEmpty(
                interfaceDeterminationObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()
            ))
            .filter(interfaceDeterminationObject -> !Collections.disjoint(
                senderUrls,
                interfaceDeterminationObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()
            ))
            .toList()
            .forEach(interfaceDeterminationObject ->
                linkIFlowWithPartnerDirectoryObject(processedTrackedObjectLinks,
                    processedIFlowToAdditionalObjectLinks,
                    iFlow,
                    interfaceDeterminationObject,
                    newLinksCounter,
                    existentTrackedObjectLinks,
                    batchMode
                )
            );
    }

    /**
     * Same matching rule as for interface determination objects, but it uses the URLs of
     * interfaces embedded in receiver determination objects; objects without such URLs are
     * skipped.
     */
    public void processReceiverDeterminationObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        List<String> senderUrls,
        List<TrackedObject> receiverDeterminationObjectsWithEmbeddedInterfaces,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode) {
        log.debug("#processReceiverDeterminationObjects for iFlow={}", iFlow.getName());

        receiverDeterminationObjectsWithEmbeddedInterfaces.stream()
            .filter(receiverDeterminationObject -> CollectionUtils.isNotEmpty(
                receiverDeterminationObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls()
            ))
            .filter(receiverDeterminationObject -> !Collections.disjoint(
                senderUrls,
                receiverDeterminationObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls()
            ))
            .toList()
            .forEach(receiverDeterminationObject ->
                linkIFlowWithPartnerDirectoryObject(processedTrackedObjectLinks,
                    processedIFlowToAdditionalObjectLinks,
                    iFlow,
                    receiverDeterminationObject,
                    newLinksCounter,
                    existentTrackedObjectLinks,
                    batchMode
                )
            );
    }

    /**
     * Each blob payload is decoded as UTF-8 and compared with the sender URLs as one whole string.
     * The blob id is then used to look up the tracked string-parameter object. Example: a payload
     * "/orders" with "/orders" among the sender URLs links the iFlow to the object stored under
     * that blob's id.
     */
    public void processStringParameters(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        List<String> senderUrls,
        List<BlobStoreEntry> stringParameterValues,
        Map<String, TrackedObject> payloadIdToStringParameterObject,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode) {
        log.debug("#executeLinkingForStringParameters, stringParameters size: {}, senderUrls: {}, iFlow: {}",
            payloadIdToStringParameterObject.size(), senderUrls, iFlow.getName()
        );
        stringParameterValues.stream()
            .filter(stringParameterValue -> {
                // Every blob is decompressed and decoded again on each call, once per iFlow
                // processed.
                byte[] decompressedPayload = stringParameterValue.getDecompressedPayload();
                String payloadText = new String(decompressedPayload, StandardCharsets.UTF_8);
                // The comparison is exact equality, so a payload with extra whitespace or other
                // surrounding text does not match a sender URL.
                return StringUtils.isNotBlank(payloadText) && senderUrls.contains(payloadText);
            })
            .forEach(stringParameterValue -> {
                TrackedObject stringParameterTrackedObject = payloadIdToStringParameterObject.get(stringParameterValue.getId());
                // A payload that matches a URL but has no tracked object under its id produces no
                // link and no warning.
                if (Optional.ofNullable(stringParameterTrackedObject).isEmpty()) {
                    return;
                }
                linkIFlowWithPartnerDirectoryObject(processedTrackedObjectLinks,
                    processedIFlowToAdditionalObjectLinks,
                    iFlow,
                    stringParameterTrackedObject,
                    newLinksCounter,
                    existentTrackedObjectLinks,
                    batchMode
                );
            });
    }

    /**
     * Matching is exact, case-sensitive equality between an object name and a resolved credential
     * value. Each object is tested once, so a value that appears twice in credentialNames still
     * yields one link per object.
     */
    private void processSecurityContentObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        List<String> credentialNames,
        List<TrackedObject> securityContentObjects,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode) {
        securityContentObjects.stream()
            .filter(securityContentObject -> credentialNames.contains(securityContentObject.getName()))
            .forEach(securityContentObject ->
                linkIFlowWithSecurityContentObject(processedTrackedObjectLinks,
                    processedIFlowToAdditionalObjectLinks,
                    iFlow,
                    securityContentObject,
                    newLinksCounter,
                    existentTrackedObjectLinks,
                    batchMode
                )
            );
    }

    /**
     * A scenario matches when any of its custom mapping, pre or post iFlow URLs is among the
     * sender URLs. The checks run in that order and stop at the first hit, so a scenario yields at
     * most one link even if several of its URLs match.
     */
    private void processB2bScenarioObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        List<String> senderUrls,
        List<TrackedObject> b2bScenarioObjects,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode) {
        b2bScenarioObjects.stream()
            .filter(b2bScenarioObject -> {
                if (null != b2bScenarioObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl()
                    && senderUrls.contains(b2bScenarioObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl())) {
                    return true;
                }

                if (null != b2bScenarioObject.getDeserializedAdditionalData().getPreIFlowUrl()
                    && senderUrls.contains(b2bScenarioObject.getDeserializedAdditionalData().getPreIFlowUrl())) {
                    return true;
                }

                if (null != b2bScenarioObject.getDeserializedAdditionalData().getPostIFlowUrl()
                    && senderUrls.contains(b2bScenarioObject.getDeserializedAdditionalData().getPostIFlowUrl())) {
                    return true;
                }
                return false;
            })
            .forEach(b2bScenarioObject -> linkIFlowWithB2bScenarioObject(processedTrackedObjectLinks,
                processedIFlowToAdditionalObjectLinks,
                iFlow,
                b2bScenarioObject,
                newLinksCounter,
                existentTrackedObjectLinks,
                batchMode
            ));
    }

    /**
     * Builds an iFlow-to-object link and records it in both processed sets, whether or not it was
     * written this time.
     */
    private void linkIFlowWithPartnerDirectoryObject(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        TrackedObject iFlow,
        TrackedObject partnerDirObject,
        MutableInt newLinksCounter,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        boolean batchMode) {
        TrackedObjectToTrackedObjectLink link = linkIFlowWithAdditionalObjects(processedTrackedObjectLinks,
            iFlow,
            partnerDirObject,
            newLinksCounter,
            existentTrackedObjectLinks,
            batchMode
        );
        // Storing the link even when it already existed or was skipped makes later calls in the
        // same run treat it as processed.
        storeProcessedIFlowLinksCollections(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks, link);
    }

    /**
     * Same steps as the partner directory variant: build an iFlow-to-object link, then record it
     * in both processed sets.
     */
    private void linkIFlowWithSecurityContentObject(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        TrackedObject iFlow,
        TrackedObject securityContentObject,
        MutableInt newLinksCounter,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        boolean batchMode) {
        TrackedObjectToTrackedObjectLink link = linkIFlowWithAdditionalObjects(processedTrackedObjectLinks,
            iFlow,
            securityContentObject,
            newLinksCounter,
            existentTrackedObjectLinks,
            batchMode
        );
        storeProcessedIFlowLinksCollections(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks, link);
    }

    /**
     * Uses the reversed link direction; the result is recorded in the processed sets like the
     * other link kinds.
     */
    private void linkIFlowWithB2bScenarioObject(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        TrackedObject iFlow,
        TrackedObject b2bScenarioObject,
        MutableInt newLinksCounter,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        boolean batchMode) {
        // With six arguments this call resolves to the overload that returns the link, not to this
        // method again.
        TrackedObjectToTrackedObjectLink link = linkIFlowWithB2bScenarioObject(processedTrackedObjectLinks, iFlow, b2bScenarioObject, newLinksCounter, existentTrackedObjectLinks, batchMode);
        storeProcessedIFlowLinksCollections(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks, link);
    }

    /**
     * The iFlow is the link source and the additional object the target. If the link is in the
     * existent set, nothing is written. Otherwise it is written and counted when the processed set
     * is null or does not contain it, and skipped without logging when it does. The link is
     * returned in every case so the caller can record it.
     */
    private TrackedObjectToTrackedObjectLink linkIFlowWithAdditionalObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        TrackedObject iFlow,
        TrackedObject additionalObject,
        MutableInt newLinksCounter,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        boolean batchMode) {
        TrackedObjectToTrackedObjectLink link = new TrackedObjectToTrackedObjectLink(iFlow.getId(), additionalObject.getId());

        if (existentTrackedObjectLinks.contains(link)) {
            log.debug("link {} already exists", link);
        } else if (processedTrackedObjectLinks == null || !processedTrackedObjectLinks.contains(link)) {
            trackedObjectDao.addLinkToTrackedObject(link, batchMode);
            log.debug("new link was added: {}", link);
            newLinksCounter.increment();
        }
        return link;
    }

    // the B2B scenario is the source of the link and the iFlow its target
    private TrackedObjectToTrackedObjectLink linkIFlowWithB2bScenarioObject(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        TrackedObject iFlow,
        TrackedObject b2bScenarioObject,
        MutableInt newLinksCounter,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        boolean batchMode) {
        // The direction is reversed compared with linkIFlowWithAdditionalObjects, so the existent
        // and processed lookups also check the scenario-to-iFlow form.
        TrackedObjectToTrackedObjectLink link = new TrackedObjectToTrackedObjectLink(b2bScenarioObject.getId(), iFlow.getId());

        if (existentTrackedObjectLinks.contains(link)) {
            log.debug("link {} already exists", link);
        } else if (processedTrackedObjectLinks == null || !processedTrackedObjectLinks.contains(link)) {
            trackedObjectDao.addLinkToTrackedObject(link, batchMode);
            log.debug("new link was added: {}", link);
            newLinksCounter.increment();
        }
        return link;
    }

    /**
     * Either set may be null; each non-null set receives the link.
     */
    private void storeProcessedIFlowLinksCollections(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        TrackedObjectToTrackedObjectLink link
    ) {
        if (null != processedTrackedObjectLinks) {
            processedTrackedObjectLinks.add(link);
        }

        if (null != processedIFlowToAdditionalObjectLinks) {
            processedIFlowToAdditionalObjectLinks.add(link);
        }
    }

    /**
     * Each reference falls into one of three outcomes: unsupported type; supported type but no
     * tracked object with that bundle symbolic name under the mapped type; or linked. Linked ones
     * are added to the processed set whether or not they already exist. The write decision here
     * checks only the existent set and does not consult the processed set. The two unresolved
     * groups are then reported as warnings and stored on the object's additional data.
     */
    private void processArtifactReferences(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<String> linkingObjectsWarnings,
        TrackedObject trackedObject,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        log.debug("start processArtifactReferences for trackedObject {}", trackedObject.getName());
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        // The set is iterated directly, so the additional data must provide a non-null set, even
        // when it is empty.
        Set<CpiArtifactReference> references = additionalData.getArtifactReferences();

        Set<CpiArtifactReference> notFoundReferences = new HashSet<>();
        Set<CpiArtifactReference> notSupportedReferences = new HashSet<>();

        for (CpiArtifactReference reference : references) {
            if (!TrackedObjectType.supportsCpiReferenceType(reference.getType())) {
                notSupportedReferences.add(reference);
                continue;
            }
            TrackedObjectType referenceType = TrackedObjectType.determineCpiExternalResourcesTypeByCpiReferenceType(reference.getType());
            // getOrDefault with an empty map means a type with no loaded objects yields null and
            // the reference is reported as not found instead of throwing.
            TrackedObject referenceObject = objectTypeToMapOfObjectNameToObjectMap
                .getOrDefault(referenceType, new HashMap<>())
                .get(reference.getBundleSymbolicName());
            if (referenceObject == null) {
                notFoundReferences.add(reference);
                continue;
            }

            TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                trackedObject.getId(), referenceObject.getId()
            );
            processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
            if (!existentTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                newLinksCounter.increment();
            }
        }

        // The object is written back whenever there are unresolved references now, or earlier ones
        // to clear. A run with none of either skips the update.
        boolean updateTrackedObject = false;

        if (!notFoundReferences.isEmpty()) {
            // Example: one missing reference of type T and name N gives "Couldn't find linked
            // external resources for <object> (<type>): T N", and several are joined with ", ".
            // The message shows the reference name even though the lookup used the bundle symbolic
            // name.
            String errorMessage = String.format(
                "Couldn't find linked external resources for %s (%s): %s",
                trackedObject.getName(),
                trackedObject.getObjectType(),
                notFoundReferences.stream()
                    .map(artifactReference -> String.format("%s %s", artifactReference.getType(), artifactReference.getName()))
                    .collect(Collectors.joining(", "))
            );
            linkingObjectsWarnings.add(errorMessage);
            additionalData.setNotFoundArtifactReferences(notFoundReferences);
            updateTrackedObject = true;
            log.warn(errorMessage);
        } else if (!additionalData.getNotFoundArtifactReferences().isEmpty()) {
            additionalData.getNotFoundArtifactReferences().clear();
            updateTrackedObject = true;
        }

        if (!notSupportedReferences.isEmpty()) {
            String errorMessage = String.format(
                "%s (%s) has references that are not supported: %s",
                trackedObject.getName(),
                trackedObject.getObjectType(),
                notSupportedReferences.stream()
                    .map(artifactReference -> String.format("%s %s", artifactReference.getType(), artifactReference.getName()))
                    .collect(Collectors.joining(", "))
            );
            additionalData.setNotSupportedArtifactReferences(notSupportedReferences);
            linkingObjectsWarnings.add(errorMessage);
            updateTrackedObject = true;
            log.warn(errorMessage);
        } else if (!additionalData.getNotSupportedArtifactReferences().isEmpty()) {
            additionalData.getNotSupportedArtifactReferences().clear();
            updateTrackedObject = true;
        }

        // The changes were made on the deserialized additional data, and serializing first is what
        // carries them into the object passed to update.
        if (updateTrackedObject) {
            trackedObject.serializeAdditionalData();
            trackedObjectDao.update(trackedObject);
        }
    }
}
