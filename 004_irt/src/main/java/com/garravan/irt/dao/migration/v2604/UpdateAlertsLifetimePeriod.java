/*
 * Raises each organization's alert lifetime period to a floor of three days when it is set below
 * that. processForOrganization reads the alertsRetentionConfig property and parses its stored
 * value into an AlertsRetentionConfig. Only when the lifetime is a non-blank number under 3 does
 * it rewrite the value as "3" and save the property through the inherited propertyDao.
 */
package com.garravan.irt.dao.migration.v2604;

import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import io.micrometer.common.util.StringUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
@Slf4j
public class UpdateAlertsLifetimePeriod extends DataMigration {

    private static final String PROPERTY_NAME = "alertsLifetimePeriodIsUpdated";

    public UpdateAlertsLifetimePeriod(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // propertyDao is the DAO passed to the DataMigration constructor. A missing property means
        // the organization has no retention config, so nothing changes.
        Property alertsRetentionProperty = propertyDao.getByOrganizationIdAndName(organizationId, "alertsRetentionConfig", batchMode);
        if (alertsRetentionProperty == null) {
            log.debug("No alertsRetentionConfig property found for organizationId={}", organizationId);
            return;
        }

        AlertsRetentionConfig alertsRetentionConfig = AlertsRetentionConfig.createAlertsRetentionConfigFromValue(alertsRetentionProperty);
        String alertsLifeTimePeriod = alertsRetentionConfig.getAlertsLifeTimePeriod();
        // Blank covers null, empty and whitespace-only values. These are left as they are rather
        // than raised to the minimum.
        if (StringUtils.isBlank(alertsLifeTimePeriod)) {
            log.debug("alertsLifeTimePeriod is blank for organizationId={}, skipping", organizationId);
            return;
        }

        // The value is parsed as whole days. Non-numeric text such as "7d" throws
        // NumberFormatException and stops this organization's migration.
        int lifetimeDays = Integer.parseInt(alertsLifeTimePeriod);

        // Example: a stored "5" or "3" is skipped, while "1", "0" or "-2" are below 3 and become
        // "3". The period is only ever raised, never lowered.
        if (lifetimeDays >= 3) {
            log.debug("alertsLifeTimePeriod={} is already at or above minimum {} for organizationId={}, skipping",
                lifetimeDays, 3, organizationId);
            return;
        }

        log.info("Updating alertsLifeTimePeriod from {} to {} days for organizationId={}", lifetimeDays, 3, organizationId);
        alertsRetentionConfig.setAlertsLifeTimePeriod(String.valueOf(3));
        // The modified config must be written back into the property's value before update,
        // because the DAO saves the Property, not the config object.
        alertsRetentionProperty.setValue(AlertsRetentionConfig.toPropertyValue(alertsRetentionConfig));
        propertyDao.update(alertsRetentionProperty, batchMode);
    }
}
