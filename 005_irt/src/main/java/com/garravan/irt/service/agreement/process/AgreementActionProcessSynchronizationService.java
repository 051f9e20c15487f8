/*
 * Handles the synchronization steps before and after an agreement action. Before the action, it
 * sends a synchronization request limited to the requested agreement ids. That request tags the
 * finished-event headers with a return route and the process id, so the completion event can be
 * matched to the cached context. When that event arrives, the context is fetched and moved to the
 * stage for its action. After the action, a second request is prepared the same way but points at
 * the post-synchronization route and sets the stage to POST_SYNCHRONIZATION.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessSynchronizationService {

    /**
     * Route named in the finished-event headers of the initial synchronization request.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:startAgreementActionManagementAfterInitialSynchronization";
    /**
     * Route named in the finished-event headers of the post-synchronization request.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishAgreementActionManagementAfterPostSynchronization";

    private final ProducerTemplate producerTemplate;
    private final AgreementActionProcessManager agreementActionProcessManager;

    /**
     * Only builds and sends the request; the context's stage is not changed here.
     */
    public void startInitialSynchronization(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#startInitialSynchronization: agreementActionProcessContext = {}", agreementActionProcessContext);
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(agreementActionProcessContext.getRequest().getAgentId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION);
        // fetchRequestId later reads the process id from the finished event's headers under this
        // same key.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID.name(),
                agreementActionProcessContext.getRequestId());
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(createCpiTrackedObjectsSynchronizationFilter(agreementActionProcessContext));

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("organizationId", agreementActionProcessContext.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);
        // The body is null; the request, agent id and organization id travel only as headers on
        // the filtering route.
        producerTemplate.sendBodyAndHeaders(
                Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
                null,
                headers);
    }

    /**
     * Returns null if the event lacks the process id header, and throws ClassCastException if the
     * value is not a String.
     */
    public String fetchRequestId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#fetchRequestId, synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID.name());
    }

    public AgreementActionProcessContext retrieveAgreementActionProcessAfterInitialSynchronization(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#retrieveAgreementActionProcessAfterInitialSynchronization synchronizationFinishedEvent  = {}", synchronizationFinishedEvent);
        // Called directly with the body event, so the header binding on fetchRequestId plays no
        // part here.
        String requestId = fetchRequestId(synchronizationFinishedEvent);
        // Throws ApplicationException if the context expired while synchronization ran.
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessManager.getAgreementActionProcessContext(requestId);

        AgreementAction actionName = agreementActionProcessContext.getRequest().getAgreementAction();
        // The switch covers all four actions, mapping each to its own stage; e.g. DEACTIVATE gives
        // DEACTIVATE_AGREEMENT.
        AgreementActionProcessStage stage = switch(actionName) {
            case ACTIVATE -> AgreementActionProcessStage.ACTIVATE_AGREEMENT;
            case DEACTIVATE -> AgreementActionProcessStage.DEACTIVATE_AGREEMENT;
            case UPDATE -> AgreementActionProcessStage.UPDATE_AGREEMENT;
            case DELETE -> AgreementActionProcessStage.DELETE_AGREEMENT;
        };

        // The progress text uses the lower-cased enum name, e.g. "proceed to the activate
        // agreement action."
        agreementActionProcessContext.logProgress("Initial synchronization completed, proceed to the " + actionName.name().toLowerCase() + " agreement action.");
        agreementActionProcessContext.setStage(stage);
        return agreementActionProcessContext;
    }

    /**
     * Unlike the initial step, this returns the request for the calling route to send rather than
     * sending it itself.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(
        @Header("requestId") String requestId
    ) {
        log.debug("#preparePostSynchronizationRequest: requestId = {}", requestId);
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessManager.getAgreementActionProcessContext(requestId);
        // The stage moves to POST_SYNCHRONIZATION as soon as the request is prepared, before
        // anything is sent.
        agreementActionProcessContext.setStage(AgreementActionProcessStage.POST_SYNCHRONIZATION);

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(agreementActionProcessContext.getRequest().getAgentId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID.name(),
                agreementActionProcessContext.getRequestId());
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(createCpiTrackedObjectsSynchronizationFilter(agreementActionProcessContext));

        String actionName = agreementActionProcessContext.getRequest().getAgreementAction().name();
        agreementActionProcessContext.logProgress("Agreement " + actionName.toLowerCase() + " is completed, doing post synchronization.");

        return synchronizationRequest;
    }

    /**
     * Limits synchronization to the agreement ids from the request, typed as CLOUD_AGREEMENT, so
     * the initial and post-synchronization requests cover the same objects.
     */
    private CpiTrackedObjectsSynchronizationFilter createCpiTrackedObjectsSynchronizationFilter(AgreementActionProcessContext agreementActionProcessContext) {
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilter.setTrackedObjectNames(
            agreementActionProcessContext.getRequest().getAgreementIds(),
            TrackedObjectType.CLOUD_AGREEMENT
        );
        return cpiTrackedObjectsSynchronizationFilter;
    }
}
