/*
 * Reads Partner Directory data (string and binary parameters, alternative partners and partners)
 * through PartnerDirectoryClient, building a request context from the agent for every remote call.
 * When names or pids are given, the items are grouped greedily into batches whose URL-encoded
 * filter stays within the threshold, and the results of all batches are appended into one list. A
 * null or empty set instead sends a single request with a no-argument filter request. Method
 * references decide whether each item becomes a parsed key or is used as a raw pid, and parameter
 * requests are routed to the binary-metadata or string endpoint by tracked object type.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerFilterRequest;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.AlternativePartnerKey;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Retriever class for Partner Directory
 *
 */

@Service
@RequiredArgsConstructor
@Slf4j
public class PartnerDirectoryRetriever {

    // Filters are split into batches so that the URL-encoded filter stays within this length
    private static final int PARTNER_DIRECTORY_PARAMETER_AND_ALTERNATIVE_PARTNER_FILTER_ENCODED_CHARACTERS_THRESHOLD = 10000;

    private final PartnerDirectoryClient partnerDirectoryClient;
    /**
     * Called once per remote request, so each batch gets its own RequestContext built from the
     * same agent.
     */
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Each object name is parsed into a pid and a parameter id before filtering; a type other than
     * BINARY_PARAMETER or STRING_PARAMETER fails with IllegalArgumentException, even when no names
     * are given.
     */
    public List<PartnerDirectoryParameter> retrieveParamsPerType(
        TrackedObjectType trackedObjectType,
        Set<String> objectNames,
        Agent agent
    ) {
        log.debug("#retrieveParamsPerType: trackedObjectType={}, objectNames={}, agent={}", trackedObjectType, objectNames, agent);

        // CollectionUtils.isEmpty is true for null as well as for an empty set, so both lead to
        // one request with a no-argument filter request.
        if (CollectionUtils.isEmpty(objectNames)) {
            PartnerDirectoryParameterFilterRequest partnerDirectoryParameterFilterRequest = new PartnerDirectoryParameterFilterRequest();
            return fetchPartnerDirectoryParameters(trackedObjectType, partnerDirectoryParameterFilterRequest, agent);
        }

        // The batcher takes a List and walks it in the set's iteration order, so batch boundaries
        // follow that order.
        List<String> objectNamesPartition = new ArrayList<>(objectNames);
        return fetchPartnerDirectoryParameterInBatches(objectNamesPartition, trackedObjectType, this::buildPartnerDirectoryParameterFilterRequestFromObjectNames, agent);
    }

    /**
     * Same flow as retrieveParamsPerType, but the pids go into the filter unchanged instead of
     * being parsed from names.
     */
    public List<PartnerDirectoryParameter> retrieveParamsPerTypeByPids(
        TrackedObjectType trackedObjectType,
        Set<String> pids,
        Agent agent
    ) {
        log.debug("#retrieveParamsPerTypeByPids: trackedObjectType={}, pids={}, agent={}", trackedObjectType, pids, agent);

        if (CollectionUtils.isEmpty(pids)) {
            PartnerDirectoryParameterFilterRequest partnerDirectoryParameterFilterRequest = new PartnerDirectoryParameterFilterRequest();
            return fetchPartnerDirectoryParameters(trackedObjectType, partnerDirectoryParameterFilterRequest, agent);
        }

        List<String> pidsPartition = new ArrayList<>(pids);
        return fetchPartnerDirectoryParameterInBatches(pidsPartition, trackedObjectType, this::buildPartnerDirectoryParameterFilterRequestFromPids, agent);
    }

    /**
     * Null or empty names send one request with a no-argument filter request straight to the
     * client; otherwise each name is parsed into an agency, scheme and id key and the names are
     * batched.
     */
    public List<AlternativePartner> retrieveAlternativePartners(Set<String> objectNames, Agent agent) {
        log.debug("#retrieveAlternativePartners: objectNames={}, agent={}", objectNames, agent);

        if (CollectionUtils.isEmpty(objectNames)) {
            return partnerDirectoryClient.retrieveAlternativePartners(
                requestContextCreationService.createRequestContext(agent),
                new AlternativePartnerFilterRequest()
            );
        }

        List<String> objectNamesPartition = new ArrayList<>(objectNames);
        return fetchAlternativePartnersInBatches(objectNamesPartition, this::buildAlternativePartnerRequestFromObjectNames, agent);
    }

    /**
     * Pids are used as they are, batched under the same encoded-length limit as names.
     */
    public List<AlternativePartner> retrieveAlternativePartnersByPids(Set<String> pids, Agent agent) {
        log.debug("#retrieveAlternativePartnersByPids: pids={}, agent={}", pids, agent);
        if (CollectionUtils.isEmpty(pids)) {
            return partnerDirectoryClient.retrieveAlternativePartners(
                requestContextCreationService.createRequestContext(agent),
                new AlternativePartnerFilterRequest()
            );
        }

        List<String> pidsPartition = new ArrayList<>(pids);
        return fetchAlternativePartnersInBatches(pidsPartition, this::buildAlternativePartnerRequestFromPids, agent);
    }

    /**
     * No filter and no batching: the client's full partner list is returned as one call.
     */
    public List<Partner> retrievePartners(Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return partnerDirectoryClient.retrievePartners(requestContext);
    }

    /**
     * The partition is copied into a HashSet, so a name repeated within one batch yields a single
     * key, and key order follows the set rather than the list.
     */
    private PartnerDirectoryParameterFilterRequest buildPartnerDirectoryParameterFilterRequestFromObjectNames(List<String> partition) {
        return new PartnerDirectoryParameterFilterRequest(
            createPartnerDirectoryParameterKeys(new HashSet<>(partition))
        );
    }

    /**
     * The pids themselves form the filter, deduplicated within the batch by the HashSet.
     */
    private PartnerDirectoryParameterFilterRequest buildPartnerDirectoryParameterFilterRequestFromPids(List<String> partition) {
        return new PartnerDirectoryParameterFilterRequest(
            new HashSet<>(partition)
        );
    }

    private AlternativePartnerFilterRequest buildAlternativePartnerRequestFromObjectNames(List<String> partition) {
        return new AlternativePartnerFilterRequest(
            createAlternativePartnerKeys(new HashSet<>(partition))
        );
    }

    private AlternativePartnerFilterRequest buildAlternativePartnerRequestFromPids(List<String> partition) {
        return new AlternativePartnerFilterRequest(
            new HashSet<>(partition)
        );
    }

    /**
     * PartnerDirectoryUtils splits each name into its pid and parameter id; Stream.toList returns
     * an unmodifiable list.
     */
    private List<PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey> createPartnerDirectoryParameterKeys(Set<String> objectNames) {
        return objectNames.stream().map(objectName -> {
            String pid = PartnerDirectoryUtils.retrievePidFromName(objectName);
            String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(objectName);

            return new PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey(pid, paramId);
        }).toList();
    }

    /**
     * Each name is parsed by AlternativePartnerKey.prepareAlternativePartnerKey and its agency,
     * scheme and id are copied into the filter request's own key type.
     */
    private List<AlternativePartnerFilterRequest.AlternativePartnerKey> createAlternativePartnerKeys(Set<String> objectNames) {
        return objectNames.stream().map(objectName -> {
            AlternativePartnerKey alternativePartnerKey = AlternativePartnerKey.prepareAlternativePartnerKey(objectName);

            return new AlternativePartnerFilterRequest.AlternativePartnerKey(
                alternativePartnerKey.getAgency(),
                alternativePartnerKey.getScheme(),
                alternativePartnerKey.getId()
            );
        }).toList();
    }

    /**
     * Greedy batching: each item is added, the filter is rebuilt from the whole partition and its
     * URL-encoded length is checked against 10000. Example: items A, B, C where the filter for
     * {A,B} encodes to 6000 characters and {A,B,C} to 10500: adding C crosses the limit, so {A,B}
     * is fetched and C starts the next partition, which is fetched after the loop. Because the
     * filter is rebuilt on every addition, the work grows with the square of the batch size.
     */
    private List<PartnerDirectoryParameter> fetchPartnerDirectoryParameterInBatches(
        List<String> items,
        TrackedObjectType trackedObjectType,
        Function<List<String>, PartnerDirectoryParameterFilterRequest> buildPartnerDirectoryParameterFilterRequest,
        Agent agent
    ) {
        List<PartnerDirectoryParameter> partnerDirectoryParameterResult = new ArrayList<>();
        List<String> currentPartition = new ArrayList<>();
        for (String item : items) {
            currentPartition.add(item);
            PartnerDirectoryParameterFilterRequest partnerDirectoryParameterFilterRequest = buildPartnerDirectoryParameterFilterRequest.apply(currentPartition);
            // The encoded length is measured because URL encoding turns reserved characters into
            // three-character escapes, so the raw filter length would understate it.
            int encodedFilterLength = URLEncoder.encode(partnerDirectoryParameterFilterRequest.createFilter(), StandardCharsets.UTF_8).length();
            if (encodedFilterLength > PARTNER_DIRECTORY_PARAMETER_AND_ALTERNATIVE_PARTNER_FILTER_ENCODED_CHARACTERS_THRESHOLD) {
                // Drops the item that pushed the filter over the limit; it is carried into the
                // next partition below.
                currentPartition.remove(currentPartition.size() - 1);
                // Empty only when a single item's filter alone exceeds the limit; that item then
                // starts a new partition and is later sent on its own, still over the limit.
                if (!currentPartition.isEmpty()) {
                    partnerDirectoryParameterResult.addAll(fetchPartnerDirectoryParameters(trackedObjectType, buildPartnerDirectoryParameterFilterRequest.apply(currentPartition), agent));
                }

                // The seeded item is not measured alone; it is checked only together with the next
                // item, or sent as is if it is the last.
                currentPartition = new ArrayList<>();
                currentPartition.add(item);
            }
        }

        // Flushes the last partition; it is non-empty whenever items is non-empty, so each item
        // ends up in exactly one request.
        if (!currentPartition.isEmpty()) {
            partnerDirectoryParameterResult.addAll(fetchPartnerDirectoryParameters(trackedObjectType, buildPartnerDirectoryParameterFilterRequest.apply(currentPartition), agent));
        }

        return partnerDirectoryParameterResult;
    }

    /**
     * Same greedy algorithm as the parameter batcher, measuring createAlternativePartnerKeyFilter
     * and calling the client directly instead of routing by type.
     */
    private List<AlternativePartner> fetchAlternativePartnersInBatches(
        List<String> items,
        Function<List<String>, AlternativePartnerFilterRequest> buildAlternativePartnerFilterRequest,
        Agent agent
    ) {
        List<AlternativePartner> alternativePartnerFilterRequestResult = new ArrayList<>();
        List<String> currentPartition = new ArrayList<>();
        for (String item : items) {
            currentPartition.add(item);
            AlternativePartnerFilterRequest alternativePartnerFilterRequestToRequest = buildAlternativePartnerFilterRequest.apply(currentPartition);
            int encodedFilterLength = URLEncoder.encode(alternativePartnerFilterRequestToRequest.createAlternativePartnerKeyFilter(), StandardCharsets.UTF_8).length();
            if (encodedFilterLength > PARTNER_DIRECTORY_PARAMETER_AND_ALTERNATIVE_PARTNER_FILTER_ENCODED_CHARACTERS_THRESHOLD) {
                currentPartition.remove(currentPartition.size() - 1);
                if (!currentPartition.isEmpty()) {
                    alternativePartnerFilterRequestResult.addAll(
                        partnerDirectoryClient.retrieveAlternativePartners(
                            requestContextCreationService.createRequestContext(agent),
                            buildAlternativePartnerFilterRequest.apply(currentPartition)
                        )
                    );
                }

                currentPartition = new ArrayList<>();
                currentPartition.add(item);
            }
        }

        if (!currentPartition.isEmpty()) {
            alternativePartnerFilterRequestResult.addAll(
                partnerDirectoryClient.retrieveAlternativePartners(
                    requestContextCreationService.createRequestContext(agent),
                    buildAlternativePartnerFilterRequest.apply(currentPartition)
                )
            );
        }

        return alternativePartnerFilterRequestResult;
    }

    /**
     * Builds a new request context and picks the endpoint by type; binary parameters come from the
     * metadata call, and a null type throws NullPointerException from the switch.
     */
    private List<PartnerDirectoryParameter> fetchPartnerDirectoryParameters(
        TrackedObjectType trackedObjectType,
        PartnerDirectoryParameterFilterRequest partnerDirectoryParameterFilterRequest,
        Agent agent
    ) {
        RequestContext context = requestContextCreationService.createRequestContext(agent);
        return switch (trackedObjectType) {
            case BINARY_PARAMETER -> partnerDirectoryClient.retrieveBinaryParametersMetadata(
                context, partnerDirectoryParameterFilterRequest
            );
            case STRING_PARAMETER -> partnerDirectoryClient.retrieveStringParameters(context, partnerDirectoryParameterFilterRequest);
            // Any other tracked object type is rejected, which aborts the whole batched retrieval
            // at its first request.
            default -> throw new IllegalArgumentException("Unsupported type: " + trackedObjectType);
        };
    }
}
