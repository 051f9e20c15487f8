/*
 * Holds the shared state for one linking pass over CPI external resources: tracked objects grouped
 * by kind, warnings, the ids and links already handled, and lookup maps for string parameters.
 * Lombok generates getters, both constructors, a builder and toString but no setters, so fields
 * are set once and later changed only by mutating the held objects.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi.dto;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.mutable.MutableInt;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class CpiExternalResourcesLinkingContext {

    //general
    private MutableInt newLinksCounter;
    private List<TrackedObject> mainExternalResourcesObjects;
    private List<TrackedObject> interfaceDeterminationObjects;
    private List<TrackedObject> receiverDeterminationObjectsWithEmbeddedInterfaces;
    private List<TrackedObject> securityContentObjects;
    private List<TrackedObject> b2bScenarioObjects;
    private List<String> linkingObjectsWarnings;
    private Set<String> idsOfProcessedTrackedObjects;
    private Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks;
    private Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks;
    private Set<String> idsOfProcessedExternalResources;

    //linking stringParameters
    private Map<String, TrackedObject> payloadIdToStringParameter;
    private List<BlobStoreEntry> stringParameterValues;
    /**
     * Two-level lookup, keyed first by object type and then by object name, yielding the tracked
     * object.
     */
    private Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap;
}
