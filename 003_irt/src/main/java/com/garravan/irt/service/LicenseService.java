/*
 * Declares license checks keyed mostly by subaccount id, covering agent counts, tickets, monitored
 * systems, recordings, test case runs, end dates of several license kinds and object licenses.
 * Most methods take a subaccount id and a boolean flag and return nothing; two return a boolean,
 * three return a LicenseValidationResult, and getNotLicensedObjects returns a list of strings.
 * Several checks come as overloads that differ in whether a count, a list of objects or raw ids is
 * passed.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.LicenseValidationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface LicenseService {

    /**
     * Receives the number of new agents as an int, along with the subaccount and a flag on whether
     * the expiration date is checked.
     */
    void validateNumberOfAgents(int newAgentsCount, String subaccountId, boolean checkExpirationDate);

    boolean validateLicense(IrtLicense subaccountLicense);

    /**
     * Returns a boolean verdict for a list of object licenses under a given license model version,
     * unlike the void checks declared around it.
     */
    boolean validateObjectLicenses(List<ObjectLicense> objectLicenses, LicenseModelVersion licenseModelVersion);

    /**
     * Overloads: one takes a whole IrtLicense, the other a ProductLicense plus the
     * LicenseModelVersion to check it against.
     */
    void validateLicenseAndThrowExceptionIfNotValid(IrtLicense irtLicense);

    void validateLicenseAndThrowExceptionIfNotValid(ProductLicense productLicense, LicenseModelVersion licenseModelVersion);

    void validateNumberOfAgentsWithGitIntegration(int newAgentsWithGitIntegrationCount, String subaccountId, boolean authorizedRequestValidation);

    /**
     * Overloads: one takes only the subaccount and flag, the other also an explicit number of
     * systems.
     */
    void validateNumberOfSystemsForMonitoring(String subaccountId, boolean checkExpirationDate);

    void validateNumberOfSystemsForMonitoring(int systemsForMonitoringNumber, String subaccountId, boolean checkExpirationDate);

    /**
     * The ticket type selects which kind of ticket the given count applies to.
     */
    void validateNumberOfTickets(int ticketsCount, TicketType ticketType, String subaccountId, boolean checkExpirationDate);

    void validateTestingLicenseEndDate(String subaccountId, boolean authorizedRequest);

    void validateTestingOrPiToCpiMigrationLicenseEndDate(String subaccountId, boolean authorizedRequest);

    void validatePiToCpiMigrationLicenseEndDate(String subaccountId, boolean authorizedRequest);

    /**
     * Recording creation and test case running both receive the platforms involved as a Set, so
     * each platform appears at most once.
     */
    void validateRecordingCreation(String subaccountId, Set<Platform> platforms, boolean checkExpirationDate);

    void validateTestCaseRunning(String subaccountId, Set<Platform> platforms, boolean authorizedRequest);

    /**
     * Works on concrete TestCase objects instead of a set of platforms.
     */
    void validateParticularTestCasesRunning(String subaccountId, List<TestCase> testCases, boolean checkExpirationDate);

    void validateDevOpsLicenseEndDate(String subaccountId, boolean authorizedRequest);

    void validateReplicationLicenseEndDate(String subaccountId, boolean authorizedRequest);

    void validateMigrationLicenseEndDate(String subaccountId, boolean authorizedRequest);

    void validateMonitoringLicenseEndDate(String subaccountId, boolean authorizedRequest);

    void validateGitIntegrationLicenseEndDate(String subaccountId, boolean authorizedRequest);

    /**
     * Overloads: the one-argument form carries no expiration-date flag.
     */
    void validateB2BLicenseEndDate(String subaccountId);

    void validateB2BLicenseEndDate(String subaccountId, boolean checkExpirationDate);

    /**
     * These three return a LicenseValidationResult and take two separate flags, checkMandatorily
     * and announceExpirationDate, instead of one.
     */
    LicenseValidationResult validateDocumentationLicenseEndDate(String subaccountId, boolean checkMandatorily, boolean announceExpirationDate);

    LicenseValidationResult validatePiToCpiMigrationOrDocumentationLicenseEndDate(String subaccountId, boolean checkMandatorily, boolean announceExpirationDate);

    LicenseValidationResult validateDevOpsOrDocumentationLicenseEndDate(String subaccountId, boolean checkMandatorily, boolean announceExpirationDate);

    /**
     * Overloads: already loaded TestCase objects, or raw object ids together with an operation
     * type string.
     */
    void validateTestingObjectLicense(List<TestCase> accessibleTestCases, String subaccountId, boolean authorizedRequest);

    void validateTestingObjectLicense(List<String> objectIds, String operationType, String subaccountId, boolean authorizedRequest);

    /**
     * Three variants: by object ids, or by a TrackedObject list with either a ticket type and
     * operation type pair or a single LicenseValidationType.
     */
    void validateDevOpsOrMigrationObjectLicenseByObjectIds(List<String> objectIds, TicketType ticketType, String operationType, String subaccountId, boolean authorizedRequest);

    void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> trackedObjects, TicketType ticketType, String operationType, String subaccountId, boolean authorizedRequest);

    void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> trackedObjects, LicenseValidationType licenseValidationType, String subaccountId, boolean authorizedRequest);

    /**
     * Accepts any Collection for both arguments and needs no subaccount id; the result is a list
     * of strings.
     */
    List<String> getNotLicensedObjects(Collection<MissingObjectLicenseItem> missingObjectLicenseItems,
                                       Collection<TrackedObject> trackedObjects);

}
