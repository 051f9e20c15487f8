/*
 * Enabling and disabling walk the given transport ids in order and write the mark through
 * updateScheduledImportEnabled. Any RuntimeException is wrapped in ScheduledImportException, so
 * ids processed before the failure keep their new mark. A periodic run first collects the marked
 * transports of every active organization, then handles each entry on its own so that one failing
 * transport does not stop the rest. For each entry, importIfPossible skips transports already in a
 * process, unmarks finished ones, and starts an import only for IN_PROGRESS transports that report
 * they can be imported.
 */
package com.garravan.irt.devops.transport.scheduledimport;

import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants;
import com.garravan.irt.devops.transport.scheduledimport.domain.ScheduledImportEntry;
import com.garravan.irt.devops.transport.scheduledimport.domain.ScheduledImportValidator;
import com.garravan.irt.devops.transport.scheduledimport.domain.TransportValidationResultForScheduledImport;
import com.garravan.irt.devops.transport.scheduledimport.dto.ScheduledImportEnableResponse;
import com.garravan.irt.devops.transport.scheduledimport.exception.ScheduledImportException;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Scheduled import: eligible transports (see ScheduledImportValidator) can be marked, and every
 * five minutes the marked transports that can be imported are imported on behalf of the user who
 * marked them. A transport that is no longer active or already imported is unmarked. The mark is
 * kept in the transport's additional data ("scheduled" / "scheduledBy").
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ScheduledImportService {

    private final TransportDao transportDao;
    private final OrganizationDao organizationDao;
    private final TransportSearchService transportSearchService;
    private final StartTransportProcessApi startTransportProcessApi;
    private final TransportProcessManager transportProcessManager;

    /**
     * Ineligible transports are returned with their validation result and left unmarked; eligible
     * ones are marked for the current user and listed by id.
     */
    public ScheduledImportEnableResponse enableScheduledImportForTransports(
        List<String> transportIds,
        String currentUserTechnicalId,
        String organizationId,
        boolean batchMode
    ) throws ScheduledImportException {
        ScheduledImportEnableResponse response = new ScheduledImportEnableResponse();
        try {
            for (String transportId : transportIds) {
                Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
                TransportValidationResultForScheduledImport validationResult = ScheduledImportValidator.isEligibleForScheduledImport(transport);
                if (!validationResult.isEligible()) {
                    response.getNotEligibleTransports().add(validationResult);
                    continue;
                }
                updateScheduledImportEnabled(transport, true, currentUserTechnicalId, batchMode);
                response.getEnabledTransportIds().add(transport.getId());
            }
        } catch (RuntimeException ex) {
            throw new ScheduledImportException("Scheduled import couldn't be enabled: " + ex.getMessage(), ex);
        }
        return response;
    }

    /**
     * Loads each transport by id or technical id and clears the mark without an eligibility check.
     * The user id is passed along but not stored, because clearing sets scheduledBy to null.
     */
    public void disableScheduledImportForTransports(
        List<String> transportIds,
        String currentUserTechnicalId,
        String organizationId,
        boolean batchMode
    ) throws ScheduledImportException {
        try {
            for (String transportId : transportIds) {
                Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, organizationId, batchMode);
                updateScheduledImportEnabled(transport, false, currentUserTechnicalId, batchMode);
            }
        } catch (RuntimeException ex) {
            throw new ScheduledImportException("Scheduled import couldn't be disabled: " + ex.getMessage(), ex);
        }
    }

    /**
     * Called by the scheduled import route.
     */
    public void importScheduledTransports() {
        // The whole run uses non-batch mode for every DAO and search call.
        boolean batchMode = false;
        List<ScheduledImportEntry> scheduledImportEntries;
        try {
            scheduledImportEntries = getScheduledImportEntries(batchMode);
        } catch (RuntimeException ex) {
            // If collecting the entries fails, the error is logged and nothing is imported in this
            // run.
            log.error(ScheduledImportConstants.COULD_NOT_RETRIEVE_TRANSPORTS_MSG, ex);
            return;
        }
        for (ScheduledImportEntry entry : scheduledImportEntries) {
            try {
                importIfPossible(entry, batchMode);
            } catch (RuntimeException ex) {
                // A failing entry is logged as a warning with its message only, and the loop goes
                // on to the next entry.
                log.warn("Scheduled import of transport {} was not started: {}", entry.getTransportId(), ex.getMessage());
            }
        }
    }

    private void importIfPossible(ScheduledImportEntry entry, boolean batchMode) {
        // A transport that is already running a process is left untouched, mark included, so it is
        // picked up again on the next run.
        if (transportProcessManager.checkIfTransportIsInProcess(entry.getTransportId())) {
            return;
        }
        Transport transport = transportSearchService.getTransportByIdWithLinks(entry.getTransportId(), entry.getOrganizationId());
        if (!transport.isActive() || transport.getStatus() == TransportStatus.IMPORTED
            || transport.getStatus() == TransportStatus.CANCELED || transport.getStatus() == TransportStatus.REVERTED) {
            // Inactive, imported, canceled or reverted transports are unmarked, so they drop out
            // of later runs.
            updateScheduledImportEnabled(transport, false, entry.getEnabledBy(), batchMode);
            return;
        }
        // A marked transport in any other status keeps its mark and waits until it is IN_PROGRESS
        // and isPossibleToImport returns true.
        if (transport.getStatus() != TransportStatus.IN_PROGRESS || !transport.isPossibleToImport()) {
            return;
        }
        log.info("Starting scheduled import of transport {}", transport.getTechnicalTransportId());
        // The id of the user who set the mark fills both user arguments of the request, so the
        // import runs for that user.
        startTransportProcessApi.importTransport(ImportRequest.create(
            transport.getId(),
            false,
            false,
            entry.getEnabledBy(),
            entry.getEnabledBy(),
            entry.getOrganizationId(),
            batchMode
        ));
    }

    /**
     * Sets the scheduled-import mark of the transport; the user is kept while the mark is set.
     */
    private void updateScheduledImportEnabled(Transport transport, boolean enabled, String userTechnicalId, boolean batchMode) {
        // The mark is changed on the deserialized additional data, which is then serialized back
        // onto the transport before the update writes it.
        Transport.AdditionalData additionalData = transport.getDeserializedAdditionalData();
        additionalData.setScheduled(enabled);
        additionalData.setScheduledBy(enabled ? userTechnicalId : null);
        transport.serializeAdditionalData();
        transportDao.update(transport, batchMode);
    }

    /**
     * The transports of all active organizations that are marked for scheduled import.
     */
    private List<ScheduledImportEntry> getScheduledImportEntries(boolean batchMode) {
        List<ScheduledImportEntry> entries = new ArrayList<>();
        // Only active organizations are scanned, with one filter query each. Each entry keeps the
        // user from scheduledBy, who later becomes the importing user.
        for (String organizationId : organizationDao.getActiveOrganizationIds(batchMode)) {
            TransportFilter transportFilter = new TransportFilter(organizationId);
            transportFilter.setScheduled(true);
            for (Transport transport : transportDao.selectTransportsByFilter(transportFilter, batchMode)) {
                entries.add(new ScheduledImportEntry(transport.getId(), organizationId, transport.getDeserializedAdditionalData().getScheduledBy()));
            }
        }
        return entries;
    }
}
