/*
 * Decides whether one transport may be imported automatically and records why not in a result
 * object tied to the transport id. The checks run in a fixed order: the landscape and platform
 * rules, then import possible, rollback not possible, then item statuses. The first failing check
 * stops evaluation, so this class adds at most one message per call. Every failure path goes
 * through addErrorMessageAndSetIneligible, which also logs the message at debug level.
 */
package com.garravan.irt.devops.transport.scheduledimport.domain;

import static com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants.LANDSCAPE_NOT_SUPPORTED_ERROR_MSG;
import static com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants.LANDSCAPE_NOT_WITH_ITM_ERROR_MSG;
import static com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants.NOT_SUPPORTED_PLATFORM_ERROR_MSG;
import static com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants.PI_NON_BINARY;
import static com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants.TRANSPORT_CONTAINS_NOT_IMPORTED_YET_ITEMS_MSG;
import static com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants.TRANSPORT_NOT_POSSIBLE_TO_IMPORT_MSG;
import static com.garravan.irt.devops.transport.scheduledimport.constants.ScheduledImportConstants.TRANSPORT_POSSIBLE_TO_ROLLBACK_MSG;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ScheduledImportValidator {

  public static TransportValidationResultForScheduledImport isEligibleForScheduledImport(Transport transport) {
    Landscape landscape = transport.getLandscape();

    TransportValidationResultForScheduledImport transportValidationResultForScheduledImport =
        new TransportValidationResultForScheduledImport(transport.getId());

    // The landscape check has already added its own message, so this branch only marks the result
    // and returns.
    if (!checkIfLandscapeIsEligible(landscape, transport, transportValidationResultForScheduledImport)) {
      transportValidationResultForScheduledImport.setEligible(false);
      return transportValidationResultForScheduledImport;
    }

    if (!transport.isPossibleToImport()) {
      return addErrorMessageAndSetIneligible(transportValidationResultForScheduledImport, TRANSPORT_NOT_POSSIBLE_TO_IMPORT_MSG);
    }

    if (transport.isPossibleToRollback()) {
      return addErrorMessageAndSetIneligible(transportValidationResultForScheduledImport, TRANSPORT_POSSIBLE_TO_ROLLBACK_MSG);
    }

    // True when any non-source item has a status other than NOT_IMPORTED_YET. Such a transport is
    // rejected. A transport with no items passes this check.
    if (checkIfNotImportedYetTransportItemsExist(transport)) {
      return addErrorMessageAndSetIneligible(transportValidationResultForScheduledImport, TRANSPORT_CONTAINS_NOT_IMPORTED_YET_ITEMS_MSG);
    }

    transportValidationResultForScheduledImport.setEligible(true);
    return transportValidationResultForScheduledImport;
  }

  /**
   * Returns the same result object it was given, so that callers can return it directly.
   */
  private static TransportValidationResultForScheduledImport addErrorMessageAndSetIneligible(
      TransportValidationResultForScheduledImport transportValidationResultForScheduledImport,
      String errorMessage
  ) {
    transportValidationResultForScheduledImport.getValidationErrorMessages().add(errorMessage);
    transportValidationResultForScheduledImport.setEligible(false);

    log.debug(errorMessage);
    return transportValidationResultForScheduledImport;
  }

  private static boolean checkIfLandscapeIsEligible(
      Landscape landscape,
      Transport transport,
      TransportValidationResultForScheduledImport transportValidationResultForScheduledImport
  ) {
    switch (landscape.getPlatform()) {
      // Both platforms need a non-blank composite landscape id. Only CPI also needs the
      // LATEST_VERSION workflow. For example, API_MANAGEMENT with a composite id passes under any
      // workflow. CPI with a composite id but a different workflow fails.
      case CPI, API_MANAGEMENT:
        // A composite landscape is required; CPI additionally needs the Latest Version workflow
        if (StringUtils.isBlank(landscape.getCompositeLandscapeId())
            || (landscape.getPlatform() == Platform.CPI && landscape.getTransportWorkflow() != TransportWorkflow.LATEST_VERSION)) {
          addErrorMessageAndSetIneligible(
              transportValidationResultForScheduledImport,
              LANDSCAPE_NOT_SUPPORTED_ERROR_MSG.formatted(transport.getTechnicalTransportId(), landscape.getPlatform())
          );
          return false;
        }
        return true;
      // Integrated Transport Management is checked before the binary flag. A landscape failing
      // both rules reports only the ITM message.
      case PRO:
        if (!landscape.isUseIntegratedTransportManagement()) {
          addErrorMessageAndSetIneligible(
              transportValidationResultForScheduledImport,
              LANDSCAPE_NOT_WITH_ITM_ERROR_MSG.formatted(landscape.getName(), landscape.getPlatform())
          );
          return false;
        }
        if (!landscape.isBinary()) {
          addErrorMessageAndSetIneligible(
              transportValidationResultForScheduledImport,
              PI_NON_BINARY.formatted(landscape.getName(), landscape.getPlatform())
          );
          return false;
        }
        return true;
      // Any platform other than CPI, API_MANAGEMENT or PRO is rejected, with the platform named in
      // the message.
      default:
        addErrorMessageAndSetIneligible(
            transportValidationResultForScheduledImport,
            NOT_SUPPORTED_PLATFORM_ERROR_MSG.formatted(landscape.getPlatform())
        );
        return false;
    }
  }

  private static boolean checkIfNotImportedYetTransportItemsExist(Transport transport) {
    // Source items are left out, so their status never affects eligibility.
    return transport.getTransportItems().stream()
        .filter(transportItem -> !transportItem.isSourceTransportItem())
        .anyMatch(transportItem -> !transportItem.getStatus().equals(TransportItemStatus.NOT_IMPORTED_YET));
  }
}
