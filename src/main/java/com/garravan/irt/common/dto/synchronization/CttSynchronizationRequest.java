/*
 * Serializable request naming the agent, the registries, an optional filter and option flags for
 * one synchronization. CttSynchronizationResult extends it and copies each field by hand in its
 * constructor, so a field added here must be copied there too or it is lost when a result is
 * built.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.RegistryType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Asks for a synchronization of the tracked objects of one agent. Without a filter every object of
 * the registries is synchronized. The finished-event headers go with the SynchronizationFinishedEvent
 * to the route named by the DESTINATION header.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CttSynchronizationRequest implements Serializable {

    private String agentId;
    /**
     * Starts empty; createRequest stores a copy of the given list, so later changes to the
     * caller's list do not reach the request.
     */
    private List<RegistryType> registryTypes = new ArrayList<>();
    private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;
    /**
     * Values must be serializable as well, or Java serialization of the request fails.
     */
    private Map<String, Object> synchronizationFinishedEventHeaders = new HashMap<>();
    /**
     * Checked in CttSynchronizationResult.isCoveredBy together with the next flag: a run without a
     * forced flag cannot cover a request that sets it.
     */
    private boolean synchronizeTrackedObjectsForcibly;
    private boolean rebuildLinksForcefully;
    private boolean dontJoinAnotherSynchronizationRequest;
    /**
     * Set by a requester that changes the iFlows itself: source changes then leave the CPI iFlow
     * distribution configurations as they are (header of DistributionConfigurationsHandler).
     */
    private boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically;

    /**
     * Copies registryTypes into a fresh ArrayList, so a null list throws NullPointerException and
     * an immutable one becomes modifiable.
     */
    public static CttSynchronizationRequest createRequest(List<RegistryType> registryTypes) {
        CttSynchronizationRequest cttSynchronizationRequest = new CttSynchronizationRequest();
        cttSynchronizationRequest.setRegistryTypes(new ArrayList<>(registryTypes));
        return cttSynchronizationRequest;
    }

    /**
     * A request for Cloud TPM objects only.
     */
    public static CttSynchronizationRequest createRequestForTpmObject() {
        // The singleton list is immutable, but createRequest copies it, so the returned request's
        // list can still be changed.
        return createRequest(Collections.singletonList(RegistryType.CLOUD_TPM));
    }
}
