/*
 * Runs test suites for an organization on a schedule, as the system user. It gives AbstractJob its
 * title, logger, router, enable and cron property names and default cron expression. Once the bean
 * is created, it calls resetScheduling. For each run, doInternal checks the license and then
 * delegates to TestSuiteService.
 */
package com.garravan.irt.testing.testsuite.run;

import com.garravan.irt.common.jobs.AbstractJob;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.testsuite.TestSuiteService;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TestingTemplateRunnerJob extends AbstractJob {

    public static final String ENABLE_TASK_PROPERTY = "enableTemplateRunnerJob";

    /**
     * TestingTemplateRunnerRouter reads this same constant, so the job and the router look up the
     * same cron property.
     */
    public static final String CRON_EXPRESSION_PROPERTY = "schedulerCron";

    /**
     * This default is shared with the router through getCronExpressionDefaultValue in both
     * classes.
     */
    public static final String CRON_EXPRESSION_DEFAULT_VALUE = "0 0 2 * * *";

    private static final String JOB_TITLE = "TestSuiteRunner";

    private final PropertyMapper propertyMapper;

    private final TestSuiteService testSuiteService;

    private final LicenseService licenseService;

    private final ScheduledRouter router;

    public TestingTemplateRunnerJob(
        OrganizationDao organizationDao,
        PropertyMapper propertyMapper,
        TestSuiteService testSuiteService,
        LicenseService licenseService,
        @Qualifier("testingTemplateRunnerRouter") ScheduledRouter router
    ) {
        super(organizationDao);
        this.propertyMapper = propertyMapper;
        this.licenseService = licenseService;
        this.router = router;
        this.testSuiteService = testSuiteService;
    }

    /**
     * This runs once after construction and dependency injection, so scheduling is reset using the
     * injected router and mappers.
     */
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
    protected ScheduledRouter getRouter() {
        return router;
    }

    @Override
    protected Property getEnableTaskProperty(String organizationId) {
        // The enable flag is read per organization, using the same name that
        // getEnabledPropertyName returns.
        return propertyMapper.getByOrganizationIdAndName(organizationId, ENABLE_TASK_PROPERTY);
    }

    @Override
    public String getCronExpressionPropertyName() {
        return CRON_EXPRESSION_PROPERTY;
    }

    @Override
    public String getEnabledPropertyName() {
        return ENABLE_TASK_PROPERTY;
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    protected void doInternal(String organizationId) {
        // If the license check throws, no test suites are run for that organization.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, true);
        testSuiteService.runTestingTemplatesBySystemUser(organizationId);
    }
}
