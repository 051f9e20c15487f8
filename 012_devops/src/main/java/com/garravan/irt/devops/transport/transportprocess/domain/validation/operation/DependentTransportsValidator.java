/*
 * Decides whether a transport may be imported, given the other transports that share its group id,
 * and throws ApplicationException listing the offending transports when it may not. A transport
 * with no group siblings always passes. On a composite landscape using the locked version
 * workflow, every sibling created earlier must already be imported. On other landscapes, every
 * sibling must be imported, in progress or canceled, whatever its creation date.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DependentTransportsValidator {

    /**
     * Used both as the filter of the import status check and, joined with commas, in that check's
     * error message.
     */
    private static final List<TransportStatus> ALLOWED_STATUSES_FOR_IMPORT = List.of(
        TransportStatus.IMPORTED,
        TransportStatus.IN_PROGRESS,
        TransportStatus.CANCELED
    );

    public void requireThatDependentTransportsAllowImport(StartTransportProcessRequest startTransportProcessRequest) {
        log.debug("#requireThatDependentTransportsAllowImport: startTransportProcessRequest={}", startTransportProcessRequest.getRequestId());

        Transport transport = startTransportProcessRequest.getTransport();
        Landscape landscape = transport.getLandscape();

        // With no siblings nothing can block the import, so both workflow checks are skipped.
        if (transport.getTransportsWithTheSameGroupId().isEmpty()) {
            return;
        }

        // The return keeps locked-version landscapes from also running the group status check
        // below.
        if (landscape.isCompositeWithLockedVersionWorkflow()) {
            requireThatPrecedingTransportsAreImported(transport);
            return;
        }

        requireThatTransportsFromTheSameGroupHaveAllowedStatuses(transport);
    }

    public void requireThatDependentTransportsAllowRollback(StartTransportProcessRequest startTransportProcessRequest) {
        log.debug("#requireThatDependentTransportsAllowRollback: startTransportProcessRequest={}", startTransportProcessRequest.getRequestId());

        Transport transport = startTransportProcessRequest.getTransport();

        if (transport.getTransportsWithTheSameGroupId().isEmpty()) {
            return;
        }
    }

    private void requireThatTransportsFromTheSameGroupHaveAllowedStatuses(Transport transport) {
        // Collects one line per sibling whose status is outside the allowed list. An empty result
        // means the import may go on.
        List<String> validationErrors = transport.getTransportsWithTheSameGroupId().stream()
            .filter(transportFromTheSameGroup -> !ALLOWED_STATUSES_FOR_IMPORT.contains(transportFromTheSameGroup.getStatus()))
            .map(this::transportToStatusString)
            .toList();

        if (validationErrors.isEmpty()) {
            return;
        }

        throw new ApplicationException("It's not possible to perform import for %s. All transports in the group should have one of the following statuses: %s. Transports that don't match:%n%s"
            .formatted(
                transport.getTechnicalTransportId(),
                StringUtils.join(ALLOWED_STATUSES_FOR_IMPORT, ", "),
                StringUtils.join(validationErrors, ",\n")
            ));
    }

    private void requireThatPrecedingTransportsAreImported(Transport transport) {
        // Only siblings created before this transport are checked, and only the IMPORTED status
        // passes, so an IN_PROGRESS or CANCELED predecessor blocks the import here.
        List<String> validationErrors = getPrecedingTransports(transport).stream()
            .filter(precedingTransport -> !precedingTransport.getStatus().equals(TransportStatus.IMPORTED))
            .map(this::transportToStatusString)
            .toList();

        if (validationErrors.isEmpty()) {
            return;
        }

        throw new ApplicationException("It's not possible to perform import for %s. Preceding transports in the group must be imported. Transports that don't match:%n%s"
            .formatted(
                transport.getTechnicalTransportId(),
                StringUtils.join(validationErrors, ",\n")
            ));
    }

    private void requireThatSucceedingTransportsAreReverted(Transport transport) {
        List<String> validationErrors = getSucceedingTransports(transport).stream()
            .filter(succeedingTransport -> !succeedingTransport.getStatus().equals(TransportStatus.REVERTED))
            .map(this::transportToStatusString)
            .toList();

        if (validationErrors.isEmpty()) {
            return;
        }

        throw new ApplicationException("It's not possible to perform import for %s. Succeeding transports in the group must be reverted first in order of their definition. Transports that don't match:%n%s"
            .formatted(
                transport.getTechnicalTransportId(),
                StringUtils.join(validationErrors, ",\n")
            ));
    }

    /**
     * Sorts the siblings oldest first and stops at the first one not created before this
     * transport. Example: siblings created on days 1, 3 and 5, with this transport created on day
     * 4, give days 1 and 3. A sibling with the same creation date ends the list, and so does every
     * sibling after it.
     */
    private List<Transport> getPrecedingTransports(Transport transport) {
        return transport.getTransportsWithTheSameGroupId().stream()
            .sorted(Comparator.comparing(Transport::getCreationDate))
            .takeWhile(precedingTransport -> precedingTransport.getCreationDate().before(transport.getCreationDate()))
            .toList();
    }

    private List<Transport> getSucceedingTransports(Transport transport) {
        return transport.getTransportsWithTheSameGroupId().stream()
            .sorted(Comparator.comparing(Transport::getCreationDate).reversed())
            .takeWhile(succeedingTransport -> succeedingTransport.getCreationDate().after(transport.getCreationDate()))
            .toList();
    }

    /**
     * Formats one error line from the transport's technical id and the name of its status.
     */
    private String transportToStatusString(Transport transport) {
        return "Transport %s is in %s status".formatted(transport.getTechnicalTransportId(), transport.getStatus());
    }
}
