/*
 * Decides whether a CPI object can be imported into a target system during a transport run. A
 * false result stops the import, and the reason is recorded on the ObjectTransportContext as a
 * status plus an error message. The general path runs a fixed chain of checks: already-processed
 * state, the status of the previous item in the landscape chain, source and target packages, IFlow
 * configuration drift and security content credentials. It then searches the target agent for a
 * matching released object and compares versions through CpiObjectVersionComparator and
 * VersionValidator. A second entry point handles transports that carry only an IFlow
 * configuration; there, an IFlow with exactly the source version must already exist on the target.
 * When the target already holds a matching object, the target TransportItem is pointed at it and
 * marked SKIPPED_BECAUSE_ALREADY_EXIST.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparatorFactory;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version.VersionValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Spring service that gets transportDao, the versionNumberComparator and the error-cleanup and
 * credential-absence helpers from AbstractCpiObjectTransportExecutionValidator, which it shares
 * with the rollback validator.
 */
@Slf4j
@Service
public class CpiObjectImportExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    private final TrackedObjectDao trackedObjectDao;
    private final SecurityContentCredentialDao securityContentCredentialDao;
    /**
     * Used here only to fetch the IFlow configuration tracked object that is currently related to
     * a source IFlow, for the drift check.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Supplies the two "already processed" checks that open both public entry points.
     */
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final ObjectVersionComparatorFactory objectVersionComparatorFactory;
    private final VersionValidator versionValidator;
    /**
     * Gives null when there is no target object, 0 for equal versions and non-zero otherwise; both
     * VersionValidator and the final existence check read this result.
     */
    private final CpiObjectVersionComparator cpiObjectVersionComparator;

    public CpiObjectImportExecutionValidator(
        TransportDao transportDao,
        TrackedObjectDao trackedObjectDao,
        SecurityContentCredentialDao securityContentCredentialDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TargetTransportItemHandler targetTransportItemHandler,
        ObjectVersionComparatorFactory objectVersionComparatorFactory,
        VersionValidator versionValidator,
        CpiObjectVersionComparator cpiObjectVersionComparator
    ) {
        // The base class keeps transportDao, which the existence check uses to save the updated
        // target item.
        super(transportDao);
        this.trackedObjectDao = trackedObjectDao;
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.objectVersionComparatorFactory = objectVersionComparatorFactory;
        this.versionValidator = versionValidator;
        this.cpiObjectVersionComparator = cpiObjectVersionComparator;
    }

    /**
     * Each failing check sets the context status and message before returning false, so callers
     * must read the context and not only the boolean. A true result does not always mean a fresh
     * import: for an IFlow that already exists on the target, it returns true with the context
     * already set to OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM. The checks run in a fixed order
     * and the first failure ends the method.
     */
    public boolean validateIfItIsPossibleToPerformImport(ObjectTransportContext objectTransportContext,
                                                         Agent targetAgent,
                                                         String targetObjectName,
                                                         TrackedObjectType objectType,
                                                         Transport transport,
                                                         LandscapeItem targetLandscapeItem,
                                                         TransportItem prevTransportItem,
                                                         TransportItem targetTransportItem,
                                                         Map<String, TransportItem> transportItemsMap,
                                                         Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage,
                                                         String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                                                         Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
                                                         boolean suppressExecutionWarnings) {
        // Runs before any check, so the previous item is cleaned up even when validation later
        // fails.
        cleanupErrorMessageFromTransportItem(prevTransportItem);

        // When the handler reports the import as already handled, the method stops at once and
        // later checks never touch the context.
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
            objectTransportContext,
            targetTransportItem,
            alreadyProcessedCpiObjectsMap,
            targetObjectName
        )) {
            return false;
        }
        // The previous stage must have succeeded before any package or version work is done.
        if (!checkIfStatusOfPreviousTransportItemAllowsImport(objectTransportContext, transport, targetTransportItem, transportItemsMap)) {
            return false;
        }
        // A null pair passes this check; only a pair with a missing side fails, and only for
        // package-based object types.
        if (!checkIfPrevAndTargetPackagesAreFound(objectTransportContext, objectType, prevPackageAndTargetPackage)) {
            return false;
        }
        // The configuration drift check applies only to IFlows on landscape items that don't
        // require approval. Because the type test comes first, targetLandscapeItem is only
        // dereferenced for IFlows. A null related-configuration id skips the check here, whereas
        // the configuration-only entry point treats a null id as an error.
        if (TrackedObjectType.CPI_IFLOW.equals(objectType) && !targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization != null &&
                !validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
                    sourceTrackedObject,
                    objectTransportContext,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
                )) {
                return false;
            }
        }
        // Security content objects also need a credential record for the source object; the helper
        // records the failure itself.
        if (TrackedObjectType.isSecurityContentObject(objectType)) {
            boolean includesGarravanCredentials = validateSecurityContentGarravanCredentials(objectTransportContext, targetTransportItem, objectType);
            if (!includesGarravanCredentials) {
                return false;
            }
        }

        // Null when the target agent has no matching released object, which later counts as
        // "nothing exists yet".
        TrackedObject targetTrackedObject = findTargetTrackedObject(targetAgent, targetObjectName, objectType, prevPackageAndTargetPackage);

        // A missing target object fails only for configuration-only transports.
        if (!checkIfTargetObjectExistsWhenItIsRequired(objectTransportContext, targetTrackedObject, transport)) {
            return false;
        }

        TrackedObject prevTrackedObject = objectTransportContext.getPrevTrackedObject();
        // The comparison is done once and reused both for VersionValidator and for the final
        // already-exists decision.
        Integer targetVersionComparisonResult = cpiObjectVersionComparator.compareVersions(prevTrackedObject, targetTrackedObject);
        // VersionValidator gets both the previous and target objects and items plus the
        // suppressExecutionWarnings flag; any failure status on the context comes from it.
        if (!versionValidator.checkIfVersionIsCompliant(
            objectTransportContext,
            transport,
            prevTransportItem,
            targetTransportItem,
            prevTrackedObject,
            targetTrackedObject,
            targetVersionComparisonResult,
            suppressExecutionWarnings
        )) {
            return false;
        }

        // Last step: it may rewrite and save the target item as already existing instead of
        // letting the import proceed.
        return checkIfImportAllowedWhenObjectAlreadyExists(
            objectTransportContext,
            objectType,
            transport,
            targetTransportItem,
            targetTrackedObject,
            targetVersionComparisonResult
        );
    }


    /**
     * Entry point for transports that import only an IFlow configuration. It returns true in only
     * one case: a single target IFlow in the target package has a version equal to the source
     * version. All other outcomes mark the context SKIPPED and return false.
     */
    public boolean validateIfItIsPossibleToImportIFlowConfiguration(ObjectTransportContext objectTransportContext,
                                                                    Agent targetAgent,
                                                                    String newCpiObjectId,
                                                                    LandscapeItem targetLandscapeItem,
                                                                    TransportItem targetTransportItem,
                                                                    IntegrationPackage targetPackage,
                                                                    String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                                                                    Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap) {

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
            objectTransportContext,
            targetTransportItem,
            alreadyProcessedCpiObjectsMap,
            newCpiObjectId
        )) {
            return false;
        }
        // Unlike the general path, which accepts a null package pair, this path always requires a
        // target package.
        if (targetPackage == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error. Target package not found!");
            return false;
        }
        // When approval is required, both the null-id error and the drift check are skipped.
        if (!targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("Unexpected error. Can't find IFlow configuration " +
                    "tracked object related to this IFlow in transportTrackedObjectsResult");
                return false;
            }
            if (!validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
                sourceTrackedObject,
                objectTransportContext,
                iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
            )) {
                return false;
            }
        }
        // The search always uses the CPI_IFLOW type and is limited to the target package's
        // technical name.
        List<TrackedObject> targetTrackedObjectsResult = searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(
            targetAgent,
            newCpiObjectId,
            TrackedObjectType.CPI_IFLOW,
            targetPackage.getTechnicalName()
        );
        // More than one match is ambiguous and rejected; for example, two results give "Found 2
        // latest versions of" followed by the object id.
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                String.format("Unexpected error. Found %d latest versions of %s", CollectionUtils.size(targetTrackedObjectsResult), newCpiObjectId)
            );
            return false;
        }
        // With exactly one match, the source and target versions go through the inherited
        // comparator, and only a result of 0 is accepted.
        if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            TrackedObject targetTrackedObject = targetTrackedObjectsResult.get(0);
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            int comparisonResult = versionNumberComparator.compare(sourceTrackedObject.getVersion(), targetTrackedObject.getVersion());
            if (comparisonResult == 0) {
                // The target item is pointed at the existing IFlow, and its additional data
                // records that IFlow's id as the state before import.
                targetTransportItem.setTrackedObject(targetTrackedObject);
                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());

                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                return true;
            } else {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(
                    String.format("Version of the source IFlow (%s) should be equal to the version of the existing IFlow (%s) " +
                            "because current transport has been created only for IFlow configuration. To process the full transport revert the ticket" +
                            " back to " + "Development stage and process 'Start Transport' operation.",
                        sourceTrackedObject.getVersion(), targetTrackedObject.getVersion()
                    )
                );
                return false;
            }
        } else {
            // No match at all: this transport type cannot create the IFlow, so it is skipped.
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Target IFlow is not found. It's required for transports " +
                "created with importing only IFlow configuration option"
            );
            return false;
        }
    }

    /**
     * Detects a configuration change during synchronization by comparing the configuration object
     * id captured before synchronization with the id related to the source IFlow now. Different
     * ids mean the configuration was replaced, so the object is skipped. The caller must pass a
     * non-null expected id, because equals is called on it.
     */
    private boolean validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(TrackedObject sourceTrackedObject,
                                                                                          ObjectTransportContext objectTransportContext,
                                                                                          String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization) {
        TrackedObject trackedObjectIFlowConfiguration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(sourceTrackedObject, false);
        if (!iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization.equals(trackedObjectIFlowConfiguration.getId())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("IFlow configuration tracked object related to this IFlow was updated during the initial synchronization. " +
                    "Click 'Compare' button to check if it has the expected state");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Import into a system is allowed only after the item for the previous system ended as
     * IMPORTED_SUCCESSFULLY, SKIPPED_BECAUSE_ALREADY_EXIST or SOURCE. Any other status skips the
     * object, and the message names the previous system's description. Binary landscapes bypass
     * this check entirely.
     */
    private boolean checkIfStatusOfPreviousTransportItemAllowsImport(ObjectTransportContext objectTransportContext,
                                                                     Transport transport,
                                                                     TransportItem targetTransportItem,
                                                                     Map<String, TransportItem> transportItemsMap) {
        if (transport.getLandscape().isBinary()) {
            return true;
        }
        // The map is looked up by the target item's prevTransportItemId to find the previous
        // stage's item.
        TransportItem previousTransportItem = transportItemsMap.get(targetTransportItem.getPrevTransportItemId());

        List<TransportItemStatus> allowedStatuses = List.of(
            TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.SOURCE
        );
        if (!allowedStatuses.contains(previousTransportItem.getStatus())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                String.format(
                    "This Tracked Object was not successfully imported to %s. So it is impossible to import it to the next system",
                    previousTransportItem.getLandscapeItem().getSystemDescription()
                )
            );
            return false;
        }
        return true;
    }

    /**
     * Partner directory and security content objects are not tied to packages and always pass, as
     * does a null pair. Otherwise the left (source-side) package is checked before the right
     * (target) one, so when both are missing the source-side message is reported.
     */
    private boolean checkIfPrevAndTargetPackagesAreFound(ObjectTransportContext objectTransportContext,
                                                         TrackedObjectType objectType,
                                                         Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage) {
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType) && prevPackageAndTargetPackage != null &&
            prevPackageAndTargetPackage.getLeft() == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error: related package from current source system wasn't found!");
            return false;
        }
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType) && prevPackageAndTargetPackage != null &&
            prevPackageAndTargetPackage.getRight() == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error: related package from target system wasn't not found!");
            return false;
        }
        return true;
    }

    /**
     * Looks up the credential record stored for the source tracked object by its id. A missing
     * record is handed to the inherited absence handler with the target item, context, type and
     * object name, and the import is refused.
     */
    private boolean validateSecurityContentGarravanCredentials(ObjectTransportContext objectTransportContext, TransportItem targetTransportItem, TrackedObjectType objectType) {
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
        SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectByTrackedObjectId(sourceTrackedObject.getId());
        if (sourceSecurityContentCredential == null) {
            log.debug("sourceTrackedObject {} doesnt have sourceSecurityContentCredential in the tool", sourceTrackedObject.getName());
            handleSecurityContentCredentialAbsence(
                targetTransportItem,
                objectTransportContext,
                objectType,
                sourceTrackedObject.getName()
            );
            return false;
        }
        return true;
    }

    /**
     * The package name comes from the right side of the pair and is null when the pair or its
     * target package is null; a null name leaves the search unrestricted by package. Only the
     * first search result is used, or null when there are none.
     */
    private TrackedObject findTargetTrackedObject(Agent targetAgent,
                                                  String targetObjectName,
                                                  TrackedObjectType objectType,
                                                  Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage) {
        String targetPackageTechnicalName = Optional.ofNullable(prevPackageAndTargetPackage)
            .map(Pair::getRight)
            .map(IntegrationPackage::getTechnicalName)
            .orElse(null);
        return searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(
            targetAgent,
            targetObjectName,
            objectType,
            targetPackageTechnicalName
        ).stream().findFirst().orElse(null);
    }

    /**
     * A null target is normally fine, meaning a fresh import; only configuration-only transports
     * require the object to exist already.
     */
    private boolean checkIfTargetObjectExistsWhenItIsRequired(ObjectTransportContext objectTransportContext, TrackedObject targetTrackedObject, Transport transport) {
        if (targetTrackedObject == null && transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                "Target tracked object is not found. It's required for transports " +
                    "created with importing only IFlow configuration option"
            );
            return false;
        }
        return true;
    }

    /**
     * Returns true, letting the import go on, when there is no target object or no comparison
     * result, or when versions differ on a normal transport. Equal versions, or any existing
     * target on a configuration-only transport, mark the target item as already existing, save it
     * and set the context to OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM. In that case the result
     * is true only for CPI_IFLOW and false for every other type.
     */
    private boolean checkIfImportAllowedWhenObjectAlreadyExists(ObjectTransportContext objectTransportContext,
                                                                TrackedObjectType objectType,
                                                                Transport transport,
                                                                TransportItem targetTransportItem,
                                                                TrackedObject targetTrackedObject,
                                                                Integer targetVersionComparisonResult) {
        if (targetTrackedObject != null && targetVersionComparisonResult != null) {
            boolean objectVersionsAreEqual = targetVersionComparisonResult == 0;
            if (objectVersionsAreEqual || transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
                targetTransportItem.setTrackedObject(targetTrackedObject);
                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());
                // Serialization comes after the additional data change and before the DAO update,
                // so the saved item carries the recorded object id.
                targetTransportItem.serializeAdditionalData();
                transportDao.updateTransportItem(targetTransportItem);

                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                return objectType == TrackedObjectType.CPI_IFLOW;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Criteria are scoped to the agent's organization and agent id, one object type and one name,
     * with released versions and useAliveActualVersion.
     */
    private List<TrackedObject> searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(Agent targetAgent,
                                                                                           String targetObjectName,
                                                                                           TrackedObjectType objectType,
                                                                                           String targetPackageName) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria
            .builder(targetAgent.getOrganizationId())
            .isReleasedVersions(true)
            .useAliveActualVersion()
            .agentId(targetAgent.getId())
            .objectTypes(List.of(objectType))
            .objectNames(List.of(targetObjectName))
            .swcNames(targetPackageName != null ? List.of(targetPackageName) : null)
            .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }
}
