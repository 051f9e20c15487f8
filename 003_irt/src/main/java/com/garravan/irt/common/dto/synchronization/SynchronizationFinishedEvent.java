/*
 * Carries a synchronization id and its result to listeners once a run ends, along with a map of
 * free-form headers. The id and result are final and set by the generated constructor. The headers
 * map is created lazily on first read.
 */
package com.garravan.irt.common.dto.synchronization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@RequiredArgsConstructor
@Setter
@ToString
public class SynchronizationFinishedEvent implements Serializable {

    private final String synchronizationId;

    private final CttSynchronizationResult synchronizationResult;

    private Map<String, Object> eventHeaders;

    /**
     * Creates the map on first access, so this getter never returns null, even after
     * setEventHeaders(null).
     */
    public Map<String, Object> getEventHeaders() {
        if (eventHeaders == null) {
            eventHeaders = new HashMap<>();
        }
        return eventHeaders;
    }

    /**
     * Names the headers an event may carry, while the map itself is keyed by plain strings.
     */
    public enum EventHeader {
        DESTINATION,
        RESTORE_CPI_ARTIFACTS,
        MIGRATION_POST_PROCESSING_DATA,
        MIG_OBJECT_NAME,
        SCENARIO_PREPARATION_REQUEST_ID,
        TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS,
        UPDATE_GARRAVAN_POLICIES_REQUEST_ID,
        CREATE_TRANSPORT_REQUEST_ID,
        CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID,
        CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID,
        MIG_PROCESS_ID,
        TAGGING_PROCESS_ID,
        IFLOW_RESOURCES_MANAGEMENT_PROCESS_ID,
        SECURITY_CONTENT_MANAGEMENT_PROCESS_ID,
        DEPLOYMENT_PROCESS_ID,
        BUSINESS_ENTITY_PROCESS_ID,
        AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID,
        AGREEMENT_CREATION_PROCESS_ID
    }
}
