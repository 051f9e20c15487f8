/*
 * Builds the synchronization request that runs after an agreement is created, and later works out
 * which creation process a finished synchronization belongs to. preparePostSynchronizationRequest
 * loads the process context held by AgreementCreationProcessManager and moves it to the
 * post-synchronization stage. It then chooses registries and tracked objects from the new
 * agreement and any copied iFlows. It also stores the process's request id in the request's event
 * headers. When the synchronization ends, fetchProcessId reads that id back from the
 * SynchronizationFinishedEvent, so both methods depend on the same header key.
 */
package com.garravan.irt.service.agreementcreation.process;

import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessStage;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementCreationProcessSynchronizationService {

    private final AgreementCreationProcessManager agreementCreationProcessManager;

    /**
     * The process id comes from the Camel message header. The context is changed only to set its
     * stage and is otherwise just read, so the registries and filter reflect its state at this
     * point. Example: with activation requested and two copied iFlows in one package, the
     * registries are CLOUD_TPM, PARTNER_DIRECTORY and CLOUD_INTEGRATION, and the filter holds one
     * agreement, one package and two iFlows.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(
        @Header("processId") String processId
    ) {
        log.debug("#preparePostSynchronizationRequest: processId = {}", processId);
        AgreementCreationProcessContext agreementCreationProcessContext = agreementCreationProcessManager.getAgreementCreationProcessContext(
            processId
        );
        agreementCreationProcessContext.setStage(AgreementCreationProcessStage.POST_SYNCHRONIZATION);

        List<String> copiedIFlowTechnicalNames = agreementCreationProcessContext.getCopiedIFlowTechnicalNames();
        // The copied iFlow list must not be null. If it is empty, the Cloud Integration registry
        // is left out and no package or iFlow entries go into the filter.
        boolean hasCopiedIFlows = !copiedIFlowTechnicalNames.isEmpty();

        List<RegistryType> registryTypes = new ArrayList<>();
        // Cloud TPM is synchronized in every case, and Partner Directory only when the create
        // request asks for activation.
        registryTypes.add(RegistryType.CLOUD_TPM);
        if (agreementCreationProcessContext.getRequest().getCreateAgreementRequest().isActivateAgreement()) {
            registryTypes.add(RegistryType.PARTNER_DIRECTORY);
        }
        if (hasCopiedIFlows) {
            registryTypes.add(RegistryType.CLOUD_INTEGRATION);
        }
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequest(
            registryTypes
        );
        synchronizationRequest.setAgentId(
            agreementCreationProcessContext.getRequest().getAgentId()
        );

        // The finished event is routed to this SEDA endpoint, and purgeWhenStopping discards
        // queued events when its consumer stops.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            "seda:finishAgreementCreationProcessAfterPostSynchronizationRoute?purgeWhenStopping=true"
        );
        // This is the context's request id, and fetchProcessId later returns it as the process id
        // under this same key.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.AGREEMENT_CREATION_PROCESS_ID.name(),
            agreementCreationProcessContext.getRequestId()
        );

        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
            agreementCreationProcessContext.getAgreementId(),
            TrackedObjectType.CLOUD_AGREEMENT
        );

        // Package names are added only when at least one iFlow was copied; if no iFlow was copied,
        // any package names in the context are ignored.
        if (hasCopiedIFlows) {
            for (String copiedIFlowPackageTechnicalName : agreementCreationProcessContext.getCopiedIFlowPackageTechnicalNames()) {
                cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                    copiedIFlowPackageTechnicalName,
                    TrackedObjectType.PACKAGE
                );
            }

            for (String copiedIFlowTechnicalName : copiedIFlowTechnicalNames) {
                cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                    copiedIFlowTechnicalName,
                    TrackedObjectType.CPI_IFLOW
                );
            }
        }
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);
        log.debug(
            "#preparePostSynchronizationRequest: agreementId={}, registries={}, copiedIFlows={}, copiedIFlowPackages={}",
            agreementCreationProcessContext.getAgreementId(),
            registryTypes,
            copiedIFlowTechnicalNames,
            agreementCreationProcessContext.getCopiedIFlowPackageTechnicalNames()
        );
        return synchronizationRequest;
    }

    public String fetchProcessId(
        @Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#fetchProcessId: synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        // The cast works because preparePostSynchronizationRequest stores this header as a String.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(
            SynchronizationFinishedEvent.EventHeader.AGREEMENT_CREATION_PROCESS_ID.name()
        );
    }
}
