/*
 * Builds version pairs for Partner Directory string and binary parameters. The request's tracked
 * object type selects the endpoint, and its names are parsed into pid and parameter id keys and
 * fetched in URL-length-limited batches, or all parameters of that type are read when no names are
 * given. Each fetched parameter becomes a TrackedObject paired through ObjectVersionsPairFactory
 * with the registered versions map, and registered objects that were not returned are handed to
 * the factory as not found.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.retriever.PartnerDirectoryRetriever;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class PartnerDirectoryParameterVersionsPairCreator implements VersionsPairCreator {
    private final PartnerDirectoryRetriever partnerDirectoryRetriever;

    /**
     * The type comes from the request; a type other than BINARY_PARAMETER or STRING_PARAMETER
     * makes the retrieval throw IllegalArgumentException before any pair is built.
     */
    @Override
    public List<ObjectVersionsPair> createObjectVersionsPairs(VersionsPairCreationRequest versionsPairCreationRequest) {
        log.debug("#createObjectVersionsPairs: versioningContext={}", versionsPairCreationRequest);
        List<PartnerDirectoryParameter> partnerDirectoryParameters = partnerDirectoryRetriever.retrieveParamsPerType(
            versionsPairCreationRequest.getTrackedObjectType(),
            versionsPairCreationRequest.getObjectNamesToSynchronize(),
            versionsPairCreationRequest.getAgent()
        );

        return createObjectVersionsPairs(
            partnerDirectoryParameters,
            versionsPairCreationRequest.getLastRegisteredVersionsMap(),
            versionsPairCreationRequest.getAgent()
        );
    }

    /**
     * Pairs are built in fetch order, one for each parameter, and only after all of them does the
     * not-found step see the complete list.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(
        List<PartnerDirectoryParameter> partnerDirectoryParameters,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Agent agent
    ) {
        List<ObjectVersionsPair> preparedObjectVersionsPairs = new ArrayList<>();
        for (PartnerDirectoryParameter partnerDirectoryParameter : partnerDirectoryParameters) {

            // The agent from the request is attached to every new tracked object, the same agent
            // used for the fetch.
            TrackedObject newTrackedObjectVersion = PartnerDirectoryTrackedObjectsFactory
                .createPartnerDirectoryParameterTrackedObject(partnerDirectoryParameter, agent);

            ObjectVersionsPair objectVersionsPair = ObjectVersionsPairFactory
                .buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);

            preparedObjectVersionsPairs.add(objectVersionsPair);

        }

        //process missing objects: mark as deleted
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(
            preparedObjectVersionsPairs,
            lastRegisteredVersionsMap
        );

        // Any deletion pairs reach the caller only through this list, since the factory's return
        // value is not used.
        return preparedObjectVersionsPairs;
    }
}
