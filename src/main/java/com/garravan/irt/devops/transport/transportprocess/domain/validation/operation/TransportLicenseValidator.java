/*
 * Licence gate run before a transport import: it first checks the subaccount licence end date,
 * picking replication or DevOps licence by the flag, then checks object licences for the
 * transport's source tracked objects. Both checks go through LicenseService, and this class
 * returns normally only when neither call throws.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.service.LicenseService;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Licence gate of transport imports: the subaccount needs a valid DevOps licence (a replication
 * licence for imports started by replication) and every source object of the transport needs an
 * object licence. The licence service throws when a check fails.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportLicenseValidator {

    /**
     * Operation label passed to the object licence check.
     */
    private static final String OPERATION_TYPE = "transport import";

    private final LicenseService licenseService;

    public void requireThatSourceObjectsRelatedToTransportAreLicensed(Transport transport, boolean replication) {
        String organizationId = transport.getOrganizationId();
        // Only one of the two subaccount licences is checked, chosen by the replication flag.
        if (replication) {
            licenseService.validateReplicationLicenseEndDate(organizationId, true);
        } else {
            licenseService.validateDevOpsLicenseEndDate(organizationId, true);
        }
        // Ids are taken from the source items themselves, so the check does not depend on whether
        // the tracked objects were loaded into the items.
        List<String> sourceTrackedObjectIds = transport.getSourceTransportItems()
            .stream()
            .map(TransportItem::getTrackedObjectId)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        // Logs the count after deduplication, which can be lower than the number of source items.
        log.debug("Validating object licenses of {} source objects of transport {}", sourceTrackedObjectIds.size(), transport.getTechnicalTransportId());
        // Runs after the subaccount check, so an expired subaccount licence fails before any
        // object is checked.
        licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
            sourceTrackedObjectIds,
            TicketType.DEVELOPMENT,
            OPERATION_TYPE,
            organizationId,
            true
        );
    }
}
