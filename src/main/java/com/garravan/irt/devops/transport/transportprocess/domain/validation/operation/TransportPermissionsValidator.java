/*
 * Stateless permission gate for starting a transport process, reading everything from the
 * StartTransportProcessRequest. It runs two checks in order, execution restriction on the
 * landscape and then approval on the target landscape item, and throws an ApplicationException at
 * the first one that fails. A request flagged to skip the check bypasses both.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Checks that the user who starts a transport process may execute transports of the landscape and,
 * for imports onto a landscape item that requires approval, that the transport was approved there.
 */
@Slf4j
@Service
public class TransportPermissionsValidator {

    public void requireThatUserAllowedToDoTransport(StartTransportProcessRequest startTransportProcessRequest) {
        // The skip flag is tested before anything else, so neither the executor list nor approval
        // is looked at.
        if (startTransportProcessRequest.isSkipPermissionsCheck()) {
            log.debug("Permissions check is skipped for transport process {}", startTransportProcessRequest.getRequestId());
            return;
        }
        Transport transport = startTransportProcessRequest.getTransport();
        Landscape landscape = transport.getLandscape();
        String userTechnicalId = startTransportProcessRequest.getCreatorUserTechnicalId();

        Landscape.AdditionalData landscapeAdditionalData = landscape.getDeserializedAdditionalData();
        // With restricted execution the creator's technical id must equal one of the executor
        // emails, ignoring letter case; without the restriction any user passes this check.
        if (landscapeAdditionalData.isRestrictExecution()
            && landscapeAdditionalData.getTransportExecutorEmails().stream().noneMatch(email -> email.equalsIgnoreCase(userTechnicalId))) {
            throw new ApplicationException(String.format(
                "User %s is not allowed to execute transports of landscape %s. Only the transport executors of the landscape can do it",
                userTechnicalId,
                landscape.getName()
            ));
        }

        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // Approval matters only for imports: rollbacks, a missing target landscape item, or an
        // item without the approval requirement skip it.
        if (!startTransportProcessRequest.isRollback() && targetLandscapeItem != null && targetLandscapeItem.isRequireApproval()) {
            // Approval data is stored per landscape item id in the transport's additional data.
            LandscapeItemApprovalData approvalData = transport.getDeserializedAdditionalData()
                .getLandscapeItemIdToLandscapeItemApprovalData()
                .get(targetLandscapeItem.getId());
            // Both a missing entry and any status other than IN_PROGRESS, a null status included,
            // block the import.
            if (approvalData == null || approvalData.getLandscapeItemStatus() != LandscapeItemStatus.IN_PROGRESS) {
                throw new ApplicationException(String.format(
                    "Transport %s is not approved for %s. Import is possible only after approval",
                    transport.getTechnicalTransportId(),
                    targetLandscapeItem.getSystemDescription()
                ));
            }
        }
    }
}
