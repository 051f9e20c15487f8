/*
 * Immutable record that groups, in one value, the inputs used for loading CPI message processing
 * logs for a polling request, instead of passing them as separate parameters.
 */
package com.garravan.irt.testing.polling.cpi.dto;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Record components are stored exactly as passed, because no compact constructor is declared here.
 * The map and the set are the caller's instances, so later changes by the caller are seen through
 * the accessors.
 */
public record LoadMessageProcessingLogsRequest(IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                               Agent agent,
                                               IntegrationObject firstIFlowIntegrationObject,
                                               Map<String, TrackedObject> iflowTrackedObjectMap,
                                               TrackedObject firstIFlowTrackedObject,
                                               String testIflowTechnicalName,
                                               Date messagesLookupLeftBoundDate,
                                               Set<String> messageGuidsFromRecordingRequests,
                                               boolean allRecordingsHaveOnlyLookupByIdsPolicy,
                                               RequestContext requestContext) {
}
