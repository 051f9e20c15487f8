/*
 * Runs subclass-defined data changes once per active organization at application start. migrate
 * drives the loop and opens one TransactionTemplate transaction per organization. Inside it,
 * migrateOrganization opens the batch session, reads the done marker, calls the subclass's
 * processForOrganization and writes the marker. Subclasses supply only the property name and the
 * per-organization work; their constructors pass in the DAOs, the transaction manager and
 * deploymentType.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the one-off data migrations. When the application is ready, each migration bean runs
 * {@link #processForOrganization(String, boolean)} once for every active organization, each
 * organization in its own transaction (in MyBatis batch mode). In the same transaction the
 * organization's property {@link #getPropertyName()} is set to "true"; organizations that already
 * have it set are skipped, so a migration never runs twice for an organization. A failing
 * organization is rolled back, logged and retried at the next start; the others go on.
 */
@Slf4j
public abstract class DataMigration {

    /**
     * A stored value that Boolean.parseBoolean reads as true (the word true in any case) marks the
     * migration done; any other value lets it run again.
     */
    protected static final String MIGRATION_DONE_VALUE = "true";

    /**
     * All reads and writes of a migration use batch mode; only the organization list itself is
     * read without it.
     */
    private static final boolean BATCH_MODE = true;

    protected final PlatformTransactionManager platformTransactionManager;
    protected final OrganizationDao organizationDao;
    protected final PropertyDao propertyDao;
    /**
     * Only logged here; subclasses can read it.
     */
    protected final String deploymentType;

    protected DataMigration(PlatformTransactionManager platformTransactionManager, OrganizationDao organizationDao,
                            PropertyDao propertyDao, String deploymentType) {
        this.platformTransactionManager = platformTransactionManager;
        this.organizationDao = organizationDao;
        this.propertyDao = propertyDao;
        this.deploymentType = deploymentType;
    }

    /**
     * Name of the per-organization property that records that this migration ran.
     */
    protected abstract String getPropertyName();

    /**
     * Migrates the data of one organization; runs inside a transaction that is rolled back when it
     * throws.
     */
    protected abstract void processForOrganization(String organizationId, boolean batchMode);

    @EventListener(ApplicationReadyEvent.class)
    public void migrate() {
        String migrationName = getClass().getSimpleName();
        List<String> organizationIds = organizationDao.getActiveOrganizationIds(false);
        log.info("Data migration {} (deployment type {}) checks {} organizations", migrationName, deploymentType, organizationIds.size());

        TransactionTemplate transactionTemplate = new TransactionTemplate(platformTransactionManager);
        int migratedCount = 0;
        for (String organizationId : organizationIds) {
            try {
                // execute returns the callback's result and commits. A RuntimeException from the
                // callback rolls back that organization's transaction and reaches the catch below.
                Boolean migrated = transactionTemplate.execute(status -> migrateOrganization(organizationId));
                if (Boolean.TRUE.equals(migrated)) {
                    // Counts only organizations actually migrated, not those skipped because their
                    // marker was already set.
                    migratedCount++;
                }
            } catch (RuntimeException ex) {
                log.error("Data migration {} failed for organization {}; it will be retried at the next start", migrationName, organizationId, ex);
            }
        }
        log.info("Data migration {} ran for {} organizations", migrationName, migratedCount);
    }

    /**
     * False when the migration already ran for the organization.
     */
    private boolean migrateOrganization(String organizationId) {
        // The batch session must be the transaction's first statement, otherwise the transaction
        // keeps the plain one.
        propertyDao.initBatchSession();
        Property migrationProperty = propertyDao.getByOrganizationIdAndName(organizationId, getPropertyName(), BATCH_MODE);
        // A property that is present but holds another value, for example false, counts as not
        // done and is later updated rather than inserted.
        if (migrationProperty != null && Boolean.parseBoolean(migrationProperty.getValue())) {
            return false;
        }

        log.info("Running data migration {} for organization {}", getClass().getSimpleName(), organizationId);
        processForOrganization(organizationId, BATCH_MODE);

        // The marker is written after processForOrganization returns, in the same transaction, so
        // it is committed only together with the migrated data.
        if (migrationProperty == null) {
            propertyDao.insert(new Property(organizationId, getPropertyName(), MIGRATION_DONE_VALUE), BATCH_MODE);
        } else {
            migrationProperty.setValue(MIGRATION_DONE_VALUE);
            propertyDao.update(migrationProperty, BATCH_MODE);
        }
        return true;
    }
}
