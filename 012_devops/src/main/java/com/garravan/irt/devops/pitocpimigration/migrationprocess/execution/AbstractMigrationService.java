/*
 * Runs the license checks that gate a PI-to-CPI migration step; subclasses get four injected
 * services through the Lombok-generated constructor. The integration-object path resolves the
 * tracked object id stored in the object's Pro data and hands it to the tracked-object path. The
 * tracked-object path then checks the organization's migration license end date and the object's
 * PI_TO_CPI_MIGRATION license. The B2B scenario-profile path takes the tracked object directly and
 * checks it under PI_TO_CPI_MIGRATION_B2B_PROFILE.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.LicenseValidationType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.util.Collections;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
abstract class AbstractMigrationService {

    protected final IntegrationObjectSearchService integrationObjectSearchService;
    protected final TrackedObjectSearchService trackedObjectSearchService;
    protected final TrackedObjectDao trackedObjectDao;
    protected final LicenseService licenseService;

    /**
     * Only translates the id: the integration object's Pro data carries the tracked object id, so
     * every real check happens in validateLicenseByTrackedObjectId.
     */
    protected void validateLicenseByIntegrationObjectId(String piIntegrationObjectId, String organizationId, boolean batchMode) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(piIntegrationObjectId, organizationId, batchMode);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        validateLicenseByTrackedObjectId(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), organizationId, batchMode);
    }

    /**
     * The tracked object is loaded before the end-date check, so a failed lookup happens before
     * either license check runs.
     */
    protected void validateLicenseByTrackedObjectId(String trackedObjectId, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);
        licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
        licenseService.validateDevOpsOrMigrationObjectLicense(Collections.singletonList(trackedObject), LicenseValidationType.PI_TO_CPI_MIGRATION, organizationId, batchMode);
    }

    protected void validateLicenseForB2BScenarioProfile(TrackedObject operationMapping, String organizationId, boolean batchMode) {
        licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
        licenseService.validateDevOpsOrMigrationObjectLicense(Collections.singletonList(operationMapping), LicenseValidationType.PI_TO_CPI_MIGRATION_B2B_PROFILE, organizationId, batchMode);
    }
}
