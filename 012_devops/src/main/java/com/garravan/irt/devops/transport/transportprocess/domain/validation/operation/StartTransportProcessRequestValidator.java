/*
 * Checks a request to start a transport process before the process is registered, and throws
 * ApplicationException at the first rule it breaks. A missing transport fails first, and the
 * permission check then runs for every request. Two flags are worked out once from the landscape
 * and transport: whether the platform is PRO, and whether the transport carries integration
 * directory objects under integrated transport management. Both branches share these flags. An
 * import request then runs status, validity, optional batch, target item, dependent transport,
 * denying rule and license checks in that order. A rollback request runs a shorter chain of PI,
 * target item and dependent transport checks.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.Platform.PRO;
import static com.garravan.irt.common.model.enumeration.RegistryType.INTEGRATION_DIRECTORY;
import static com.garravan.irt.common.model.enumeration.TransportStatus.IN_PROGRESS;
import static java.lang.String.format;

@Slf4j
@Service
@RequiredArgsConstructor
public class StartTransportProcessRequestValidator {

    private final TransportPermissionsValidator transportPermissionsValidator;
    private final DenyingRulesValidator denyingRulesValidator;
    private final TransportLicenseValidator transportLicenseValidator;
    private final DependentTransportsValidator dependentTransportsValidator;


    /**
     * Camel binds the message body to the parameter. The method returns normally only when every
     * check on the chosen branch has passed. Some checks are its own static helpers and some are
     * delegated to the four injected validators.
     */
    public void validateStartTransportProcessRequest(@Body StartTransportProcessRequest startTransportProcessRequest) {
        log.debug(
            "Starting validation of fully initialized transport request: {} (transport id: {})",
            startTransportProcessRequest.getRequestId(),
            startTransportProcessRequest.getTransportId()
        );

        Transport transport = startTransportProcessRequest.getTransport();
        // This must run before anything else reads the transport, because every later step
        // dereferences it.
        if (transport == null) {
            throw new ApplicationException(format("Cannot find Transport by id %s", startTransportProcessRequest.getTransportId()));
        }

        transportPermissionsValidator.requireThatUserAllowedToDoTransport(startTransportProcessRequest);

        Landscape landscape = transport.getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();

        // The constant is on the left, so a null platform simply yields false.
        boolean isPiLandscape = PRO.equals(landscape.getPlatform());
        // Because of short-circuit evaluation, the transport's additional data is read only when
        // the landscape has integrated transport management enabled.
        boolean isWsTransportOfDirectoryObjects = landscape.isUseIntegratedTransportManagement() && INTEGRATION_DIRECTORY.equals(
            transport.getDeserializedAdditionalData().getRegistryType()
        );
        // Import path: the request is neither a rollback nor in the right state yet. Cheap checks
        // on the transport's own fields come before the checks that walk dependents, tickets and
        // source objects.
        if (!startTransportProcessRequest.isRollback()) {
            requireThatTransportStatusIsInProgress(transport);
            requireThatTransportIsValid(transport);
            // The batch rules apply only to batch imports. A regular import skips them entirely.
            if (startTransportProcessRequest.isBatchImport()) {
                requireThatBatchImportPreconditionsAreMet(landscape, isPiLandscape, isWsTransportOfDirectoryObjects, transport);
            }
            requireThatItIsPossibleToImportOnTargetLandscapeItem(targetLandscapeItem);
            dependentTransportsValidator.requireThatDependentTransportsAllowImport(startTransportProcessRequest);
            denyingRulesValidator.requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(
                transport.getTickets(), startTransportProcessRequest.isUseBatchSqlSession()
            );
            // The flag is true when the replication process id is not null, not empty and not only
            // whitespace.
            transportLicenseValidator.requireThatSourceObjectsRelatedToTransportAreLicensed(
                transport,
                StringUtils.isNotBlank(startTransportProcessRequest.getReplicationProcessId())
            );
        } else {
            // Rollback path: status, validity, batch and license checks are not applied here.
            requireThatRollbackConditionsAreMetForPiLandscape(isPiLandscape, isWsTransportOfDirectoryObjects);
            requireThatIsIsPossibleToRollbackOnTargetLandscapeItem(targetLandscapeItem);
            dependentTransportsValidator.requireThatDependentTransportsAllowRollback(startTransportProcessRequest);
        }

        log.debug(
            "Transport request {} (transport id: {}) passed validation before process registration",
            startTransportProcessRequest.getRequestId(),
            startTransportProcessRequest.getTransportId()
        );
    }

    private static void requireThatRollbackConditionsAreMetForPiLandscape(boolean isPiLandscape, boolean isWsTransportOfDirectoryObjects) {
        // For example, a PRO landscape without integrated transport management gives false for the
        // second flag, so this throws. A non-PRO landscape always passes, whatever the second flag
        // is.
        if (isPiLandscape && !isWsTransportOfDirectoryObjects) {
            throw new ApplicationException(
                "It is possible to perform rollback for PI system only if landscape uses "
                    + "integrated transport management and transport contains integration directory objects"
            );
        }
    }

    private static void requireThatTransportStatusIsInProgress(Transport transport) {
        if (!IN_PROGRESS.equals(transport.getStatus())) {
            throw new ApplicationException(
                format(
                    "This Transport is in %s status but it is possible to perform import "
                        + "only for transport which are in IN_PROGRESS status",
                    transport.getStatus()
                )
            );
        }
    }

    private static void requireThatTransportIsValid(Transport transport) {
        // A null validity flag passes. Only an explicit false blocks the import.
        if (transport.getValid() != null && !transport.getValid()) {
            throw new ApplicationException("This Transport is not valid. It is impossible to perform Import operation. " +
                "Please fix the validation errors");
        }
    }

    private static void requireThatBatchImportPreconditionsAreMet(
        Landscape landscape,
        boolean isPiLandscape,
        boolean isWsTransportOfDirectoryObjects,
        Transport transport
    ) {
        // Suppose a binary PRO landscape whose transport is not a web-service directory transport.
        // The PI clause is true, so this throws. A non-binary landscape throws whatever its
        // platform.
        if (!landscape.isBinary() || (isPiLandscape && !isWsTransportOfDirectoryObjects)) {
            throw new ApplicationException(
                """
                    It's possible to use batch import only for transports related to binary landscapes (for PI landscapes - only Integration \
                    Directory transports through web service, i.e. landscape should have integrated transport management enabled). \
                    Transport %s (and related landscape %s) doesn't match that criteria.""".formatted(
                    transport.getTechnicalTransportId(),
                    landscape.getName()
                )
            );
        }

        // This check runs only after the landscape has passed the binary and PI rule above.
        if (landscape.isCompositeWithLockedVersionWorkflow()) {
            throw new ApplicationException(
                """
                    Batch import is not allowed because current composite landscape related to \
                    transport %s has Locked Version workflow. Only Latest Version workflow is allowed.""".formatted(
                    transport.getTechnicalTransportId()
                )
            );
        }

        // Any other transport sharing the group id blocks batch import. The message lists each one
        // as "technicalId (id)", joined by commas.
        if (!transport.getTransportsWithTheSameGroupId().isEmpty()) {
            throw new ApplicationException(
                """
                    Batch import is not allowed, it's not supported for groups of transports \
                    (when multiple transports created for one ticket). Transport %s (%s) has other transports with the same groupId: [%s]"""
                    .formatted(
                        transport.getTechnicalTransportId(),
                        transport.getId(),
                        transport
                            .getTransportsWithTheSameGroupId()
                            .stream()
                            .map(
                                transportWithTheSameGroup -> "%s (%s)".formatted(
                                    transportWithTheSameGroup.getTechnicalTransportId(),
                                    transportWithTheSameGroup.getId()
                                )
                            )
                            .collect(Collectors.joining(", "))
                    )
            );
        }
    }

    private static void requireThatItIsPossibleToImportOnTargetLandscapeItem(LandscapeItem targetLandscapeItem) {
        // The decision rests entirely on the flag held by the landscape item. The numbered
        // conditions in the message are not checked here.
        if (!targetLandscapeItem.isPossibilityToImportTo()) {
            throw new ApplicationException("You can start import only if: \n" +
                "1. Target Landscape Item is not the same as Source Landscape Item.\n" +
                "2. At least one of Transport Items was successfully imported to the previous system");
        }
    }

    private static void requireThatIsIsPossibleToRollbackOnTargetLandscapeItem(LandscapeItem targetLandscapeItem) {
        // As with import, only the item's rollback flag is tested. The three listed conditions are
        // shown to the user but not checked in this method.
        if (!targetLandscapeItem.isPossibilityToRollback()) {
            throw new ApplicationException("You can start rollback only if: \n" +
                "1. Landscape Item is not the same as Source Landscape Item.\n" +
                "2. Landscape Item is last processed item.\n" +
                "3. At least one of Transport Items was successfully imported.");
        }
    }
}
