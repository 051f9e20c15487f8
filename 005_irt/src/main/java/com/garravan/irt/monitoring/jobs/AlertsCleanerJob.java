/*
 * Removes old alerts for one organization on each run and, when configured, also trims alerts by
 * count and attachments by total size. The inherited job logic calls doInternal for each
 * organization. This class supplies the job's title, logger and router, and the property names
 * that switch it on and set its cron, which defaults to midnight every day. doInternal reads the
 * organization's alertsRetentionConfig property and applies the age, count and attachment limits
 * in that order.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.jobs.AbstractJob;
import com.garravan.irt.common.jobs.Job;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.supporttool.AlertService;

import jakarta.annotation.PostConstruct;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static java.util.Objects.nonNull;

@Slf4j
@Component
public class AlertsCleanerJob extends AbstractJob implements Job {

    private static final String JOB_TITLE = "AlertsCleaner";

    /**
     * Property name read per organization by getEnableTaskProperty to decide whether the job is
     * switched on.
     */
    public static String ENABLE_ALERTS_CLEANER_TASK_PROPERTY = "enableAlertsCleanerTask";
    public static String CRON_EXPRESSION_PROPERTY = "alertsCleaningCron";
    public static String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 0 * * *"; //everyday at 00:00;
    /**
     * Retention in days, used when the configured lifetime is blank or missing.
     */
    public static int LIFETIME_PERIOD_DEFAULT_VALUE = 90;

    private final PropertyMapper propertyMapper;
    private final AlertService alertService;
    private final LicenseService licenseService;
    private final ScheduledRouter router;

    /**
     * The router is chosen by qualifier, so this job is driven by the alerts cleaner routes and
     * not by another ScheduledRouter bean.
     */
    public AlertsCleanerJob(OrganizationDao organizationDao,
                            PropertyMapper propertyMapper,
                            AlertService alertService,
                            LicenseService licenseService,
                            @Qualifier("alertsCleanerRouter") ScheduledRouter router) {
        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.alertService = alertService;
        this.licenseService = licenseService;
        this.router = router;
    }

    @PostConstruct
    private void initialize() {
        resetScheduling();
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    public String getJobTitle() {
        return JOB_TITLE;
    }

    @Override
    public ScheduledRouter getRouter() {
        return router;
    }

    @Override
    protected Property getEnableTaskProperty(String organizationId) {
        return propertyMapper.getByOrganizationIdAndName(organizationId, ENABLE_ALERTS_CLEANER_TASK_PROPERTY);
    }

    @Override
    public String getCronExpressionPropertyName() {
        return CRON_EXPRESSION_PROPERTY;
    }

    @Override
    public String getEnabledPropertyName() {
        return ENABLE_ALERTS_CLEANER_TASK_PROPERTY;
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    protected void doInternal(String organizationId) {
        log.info("AlertsCleanerJob.doInternal: {}", organizationId);

        // The same non-batch flag is passed to the license check and to both limit removals.
        boolean batchMode = false;
        // The license is checked before anything is deleted.
        licenseService.validateMonitoringLicenseEndDate(organizationId, batchMode);

        Property alertRetentionConfigProperty = propertyMapper.getByOrganizationIdAndName(organizationId, "alertsRetentionConfig");
        // The config is built from the stored property value, and its fields drive all three
        // removal steps below.
        AlertsRetentionConfig alertsRetentionConfig = AlertsRetentionConfig.createAlertsRetentionConfigFromValue(alertRetentionConfigProperty);

        int alertLifeTime = LIFETIME_PERIOD_DEFAULT_VALUE;
        String alertsLifeTimePeriod = alertsRetentionConfig.getAlertsLifeTimePeriod();
        // A non-numeric value makes Integer.parseInt throw NumberFormatException, which ends the
        // run before anything is removed.
        if (StringUtils.isNotBlank(alertsLifeTimePeriod)) {
            alertLifeTime = Integer.parseInt(alertsLifeTimePeriod);
        }
        // The cutoff is now minus the lifetime in days. For example, a lifetime of 30 removes
        // alerts older than 30 days before the run.
        Date boundDate = DateUtils.addDays(new Date(), -1 * alertLifeTime);
        int countOfRemovedAlerts = alertService.removeAlertsOlderThan(boundDate, organizationId);

        log.info("{} alerts were removed by AlertsCleanerJob, organization: {}", countOfRemovedAlerts, organizationId);

        // The count limit runs after the age removal, so it acts only on the alerts that step
        // left.
        if (nonNull(alertsRetentionConfig.getMaxAlertsCount())) {
            alertService.removeAlertsAccordingToMaxCount(alertsRetentionConfig.getMaxAlertsCount(), organizationId, batchMode);
        }

        // The attachment size limit is applied last, and only when it is set.
        if (nonNull(alertsRetentionConfig.getMaxTotalAttachmentSize())) {
            alertService.removeAttachmentsFromAlertsAccordingToMaxTotalAttachmentSize(alertsRetentionConfig.getMaxTotalAttachmentSize(), organizationId, batchMode);
        }
    }
}
