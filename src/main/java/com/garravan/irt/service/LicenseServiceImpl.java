package com.garravan.irt.service;

import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.dto.license.MissingObjectLicenseData;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.LicenseValidationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Licence checks of a subaccount. This program holds no licence of any subaccount and no licence
 * can be verified here (the licence server refuses every licence), so every check refuses: product
 * checks throw {@link LicenseException}, object checks throw {@link ObjectLicenseException} with
 * every requested object as missing, and the result-returning checks answer "not valid".
 */
@Slf4j
@Service
public class LicenseServiceImpl implements LicenseService {

    private static final String NO_LICENSE_MESSAGE = "Subaccount %s has no valid %s licence";

    private static LicenseException noLicense(String subaccountId, String area) {
        log.warn("Licence check refused: subaccount {} has no valid {} licence", subaccountId, area);
        return new LicenseException(String.format(NO_LICENSE_MESSAGE, subaccountId, area));
    }

    /**
     * A mandatory check refuses by throwing (its callers ignore the result); otherwise "not valid".
     */
    private static LicenseValidationResult noLicenseResult(String subaccountId, String area, boolean checkMandatorily) {
        if (checkMandatorily) {
            throw noLicense(subaccountId, area);
        }
        return new LicenseValidationResult(false, String.format(NO_LICENSE_MESSAGE, subaccountId, area));
    }

    @Override
    public void validateNumberOfAgents(int newAgentsCount, String subaccountId, boolean checkExpirationDate) {
        throw noLicense(subaccountId, "agents");
    }

    @Override
    public boolean validateLicense(IrtLicense subaccountLicense) {
        return false;
    }

    @Override
    public boolean validateObjectLicenses(List<ObjectLicense> objectLicenses, LicenseModelVersion licenseModelVersion) {
        return false;
    }

    @Override
    public void validateLicenseAndThrowExceptionIfNotValid(IrtLicense irtLicense) {
        throw new LicenseException("The licence could not be verified");
    }

    @Override
    public void validateLicenseAndThrowExceptionIfNotValid(ProductLicense productLicense, LicenseModelVersion licenseModelVersion) {
        throw new LicenseException("The licence could not be verified");
    }

    @Override
    public void validateNumberOfAgentsWithGitIntegration(int newAgentsWithGitIntegrationCount, String subaccountId, boolean authorizedRequestValidation) {
        throw noLicense(subaccountId, "Git integration");
    }

    @Override
    public void validateNumberOfSystemsForMonitoring(String subaccountId, boolean checkExpirationDate) {
        throw noLicense(subaccountId, "monitoring");
    }

    @Override
    public void validateNumberOfSystemsForMonitoring(int systemsForMonitoringNumber, String subaccountId, boolean checkExpirationDate) {
        throw noLicense(subaccountId, "monitoring");
    }

    @Override
    public void validateNumberOfTickets(int ticketsCount, TicketType ticketType, String subaccountId, boolean checkExpirationDate) {
        throw noLicense(subaccountId, "DevOps");
    }

    @Override
    public void validateTestingLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "testing");
    }

    @Override
    public void validateTestingOrPiToCpiMigrationLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "testing or PI to CPI migration");
    }

    @Override
    public void validatePiToCpiMigrationLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "PI to CPI migration");
    }

    @Override
    public void validateRecordingCreation(String subaccountId, Set<Platform> platforms, boolean checkExpirationDate) {
        throw noLicense(subaccountId, "testing");
    }

    @Override
    public void validateTestCaseRunning(String subaccountId, Set<Platform> platforms, boolean authorizedRequest) {
        throw noLicense(subaccountId, "testing");
    }

    @Override
    public void validateParticularTestCasesRunning(String subaccountId, List<TestCase> testCases, boolean checkExpirationDate) {
        throw noLicense(subaccountId, "testing");
    }

    @Override
    public void validateDevOpsLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "DevOps");
    }

    @Override
    public void validateReplicationLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "replication");
    }

    @Override
    public void validateMigrationLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "migration");
    }

    @Override
    public void validateMonitoringLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "monitoring");
    }

    @Override
    public void validateGitIntegrationLicenseEndDate(String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "Git integration");
    }

    @Override
    public void validateB2BLicenseEndDate(String subaccountId) {
        throw noLicense(subaccountId, "B2B");
    }

    @Override
    public void validateB2BLicenseEndDate(String subaccountId, boolean checkExpirationDate) {
        throw noLicense(subaccountId, "B2B");
    }

    @Override
    public LicenseValidationResult validateDocumentationLicenseEndDate(String subaccountId, boolean checkMandatorily, boolean announceExpirationDate) {
        return noLicenseResult(subaccountId, "documentation", checkMandatorily);
    }

    @Override
    public LicenseValidationResult validatePiToCpiMigrationOrDocumentationLicenseEndDate(String subaccountId, boolean checkMandatorily, boolean announceExpirationDate) {
        return noLicenseResult(subaccountId, "PI to CPI migration or documentation", checkMandatorily);
    }

    @Override
    public LicenseValidationResult validateDevOpsOrDocumentationLicenseEndDate(String subaccountId, boolean checkMandatorily, boolean announceExpirationDate) {
        return noLicenseResult(subaccountId, "DevOps or documentation", checkMandatorily);
    }

    @Override
    public void validateTestingObjectLicense(List<TestCase> accessibleTestCases, String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "testing");
    }

    @Override
    public void validateTestingObjectLicense(List<String> objectIds, String operationType, String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "testing");
    }

    @Override
    public void validateDevOpsOrMigrationObjectLicenseByObjectIds(List<String> objectIds, TicketType ticketType, String operationType, String subaccountId, boolean authorizedRequest) {
        throw noLicense(subaccountId, "DevOps or migration");
    }

    @Override
    public void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> trackedObjects, TicketType ticketType, String operationType, String subaccountId, boolean authorizedRequest) {
        throw missingObjectLicenses(trackedObjects);
    }

    @Override
    public void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> trackedObjects, LicenseValidationType licenseValidationType, String subaccountId, boolean authorizedRequest) {
        throw missingObjectLicenses(trackedObjects);
    }

    /**
     * With no object licence, every object whose item is missing is not licensed.
     */
    @Override
    public List<String> getNotLicensedObjects(Collection<MissingObjectLicenseItem> missingObjectLicenseItems, Collection<TrackedObject> trackedObjects) {
        List<String> notLicensedObjects = new ArrayList<>();
        missingObjectLicenseItems.forEach(item -> notLicensedObjects.add(item.getDisplayedName() != null ? item.getDisplayedName() : item.getObjectName()));
        return notLicensedObjects;
    }

    private static ObjectLicenseException missingObjectLicenses(List<TrackedObject> trackedObjects) {
        List<MissingObjectLicenseItem> missingItems = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            MissingObjectLicenseItem item = new MissingObjectLicenseItem();
            item.setTrackedObjectId(trackedObject.getId());
            item.setObjectName(trackedObject.getName());
            item.setDisplayedName(trackedObject.getDisplayedName());
            item.setObjectType(trackedObject.getObjectType());
            item.setSystemId(trackedObject.getAgentId());
            missingItems.add(item);
        }
        return new ObjectLicenseException("Some objects are not covered by an object licence",
            new MissingObjectLicenseData(missingItems, new ArrayList<>()));
    }
}
