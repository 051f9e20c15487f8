/*
 * Synchronizes the CTS entries of a PI CTS or file transport by running an import check for it.
 * The transport must be PI and of CTS or file type. The check is started once for each distinct
 * agent behind the landscape's target items. The results are only logged.
 */
package com.garravan.irt.devops.transport.cts;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Deprecated CTS synchronization of a PI CTS or file transport: the state of the transport entries
 * on the PI target systems (as last synchronized) is taken over by an import check on every
 * target system that has not imported the transport yet.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CtsTransportEntriesSynchronizationService {

    private final TransportSearchService transportSearchService;
    private final StartTransportProcessApi startTransportProcessApi;

    /**
     * The parameters are bound from message headers, so the sender must set them. Note that
     * currentUserEmail is passed on as the technical id.
     */
    public void syncCtsTransportEntries(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("currentUserName") String currentUserName,
        @Header("currentUserEmail") String currentUserTechnicalId,
        @Header("transportId") String transportId
    ) {
        log.debug("#syncCtsTransportEntries: requestId={}, transportId={}", requestId, transportId);
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        // A null transport type counts as not CTS, so the check never calls isCtsOrFileTransport
        // on null.
        if (!Platform.PRO.equals(transport.getLandscape().getPlatform())
            || transport.getTransportType() == null
            || !transport.getTransportType().isCtsOrFileTransport()) {
            throw new ApplicationException("CTS entries can be synchronized only for PI CTS or file transports");
        }
        List<String> targetAgentIds = new ArrayList<>();
        for (LandscapeItem targetLandscapeItem : transport.getLandscape().getTargetLandscapeItems()) {
            // Target items without an agent are skipped, and several items sharing an agent lead
            // to a single check. The order of first appearance is kept.
            if (targetLandscapeItem.getAgentId() != null && !targetAgentIds.contains(targetLandscapeItem.getAgentId())) {
                targetAgentIds.add(targetLandscapeItem.getAgentId());
            }
        }
        for (String targetAgentId : targetAgentIds) {
            // Checks run one after another. An exception from one agent stops the remaining agents
            // and propagates to the route.
            StartMultipleTransportProcessesResult result = startTransportProcessApi.checkImportForPiFileOrCtsTransports(CheckImportRequest.create(
                List.of(transport.getId()),
                targetAgentId,
                false,
                currentUserName,
                currentUserTechnicalId,
                organizationId,
                false
            ));
            log.debug("CTS entries check of transport {} on agent {}: {}", transport.getTechnicalTransportId(), targetAgentId, result);
        }
    }
}
