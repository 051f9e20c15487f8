/*
 * Reduces each organization's cloud agreement templates to their latest live versions and resets
 * those versions as chain starting points. processForOrganization loads every
 * CLOUD_AGREEMENT_TEMPLATE tracked object and splits the results into a keep list and a delete
 * list. It updates the kept objects first and then removes the rest through the deletion service.
 * The same batchMode is passed to every DAO and service call.
 */
package com.garravan.irt.dao.migration.v2604;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
@Slf4j
public class PrepareAgreementTemplatesForVersioning extends DataMigration {

    private static final String PROPERTY_NAME = "agreementTemplatesArePreparedForVersioning";

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectDeletionService trackedObjectDeletionService;

    public PrepareAgreementTemplatesForVersioning(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectDeletionService trackedObjectDeletionService
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE));

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<TrackedObject> agreementTemplateVersionsForDeletion = new ArrayList<>();
        List<TrackedObject> latestAgreementTemplateVersions = new ArrayList<>();

        for (TrackedObject trackedObject : trackedObjects) {
            // An object is dropped when it is marked deleted or has a successor. Example: for the
            // chain A (next B), B (next C), C (next none), A and B go to deletion and C is kept.
            // If C were also marked deleted, it would be dropped even though it has no successor.
            if (trackedObject.isDeleted() || trackedObject.getNextVersionId() != null) {
                agreementTemplateVersionsForDeletion.add(trackedObject);
            } else {
                latestAgreementTemplateVersions.add(trackedObject);
            }
        }

        for (TrackedObject latestAgreementTemplateVersion : latestAgreementTemplateVersions) {
            // Clearing previousVersionId makes each kept version the head of its chain, since the
            // older versions it followed have nextVersionId set and are removed below.
            latestAgreementTemplateVersion.setPreviousVersionId(null);
            // externalVersionId is seeded from externalId, so after this loop the two values are
            // equal for every kept template.
            latestAgreementTemplateVersion.setExternalVersionId(latestAgreementTemplateVersion.getExternalId());
            trackedObjectDao.update(latestAgreementTemplateVersion, batchMode);
        }

        log.info("{} latest agreement template versions are initialized with externalVersionId equal to externalId", latestAgreementTemplateVersions.size());

        // The variant that does not rewire neighbours fits here because the back links of the
        // surviving versions were already cleared above. The list is passed even when it is empty.
        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(
            agreementTemplateVersionsForDeletion,
            organizationId,
            batchMode
        );

        // The count logged is the number of objects handed to the deletion service.
        log.info("{} not latest or deleted agreement template versions are deleted", agreementTemplateVersionsForDeletion.size());
    }
}
