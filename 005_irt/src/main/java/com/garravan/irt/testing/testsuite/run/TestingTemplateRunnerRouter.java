/*
 * Camel route setup for the test suite runner job. configure connects the core template-runner
 * SEDA route to the "run" method of the testingTemplateRunnerJob bean and logs each message's
 * jobRunId header. The remaining overrides give ScheduledRouter the Quartz scheduler route, the
 * per-organization cron property and the default cron expression. The constructor also passes the
 * Hazelcast idempotent repository to ScheduledRouter.
 */
package com.garravan.irt.testing.testsuite.run;

import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TestingTemplateRunnerRouter extends ScheduledRouter {

    /**
     * The %s in the Quartz URI is a placeholder that takes a cron expression.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of(
        "templateRunnerSchedulerRoute",
        -1,
        "quartz://templateRunnerTimer?cron=%s"
    );

    private final PropertyMapper propertyMapper;

    public TestingTemplateRunnerRouter(
        CamelContext camelContext,
        PropertyMapper propertyMapper,
        @Qualifier("templateRunnerIdempotentRepository") HazelcastIdempotentRepository repository) {
        super(camelContext, repository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {
        // The bean name string must match Spring's default name for TestingTemplateRunnerJob, so
        // renaming that class without updating this string breaks the route.
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("testingTemplateRunnerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // This reads the cron property per organization, using the name the job declares.
        return propertyMapper.getByOrganizationIdAndName(organizationId, TestingTemplateRunnerJob.CRON_EXPRESSION_PROPERTY);
    }

    @Override
    public String getCronExpressionDefaultValue() {
        // This returns the job's own constant, so the router and the job cannot disagree on the
        // default.
        return TestingTemplateRunnerJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.TEMPLATE_RUNNER_ROUTE;
    }

}
