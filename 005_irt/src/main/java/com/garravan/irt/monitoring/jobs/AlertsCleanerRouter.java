/*
 * Camel routes that drive AlertsCleanerJob. A quartz scheduler route takes its cron from each
 * organization's alertsCleaningCron property and falls back to the job's default. A SEDA route
 * hands each task message to the run method of the alertsCleanerJob bean. The cron lookups reuse
 * the job's constants, so both classes read the same property name and the same default.
 */
package com.garravan.irt.monitoring.jobs;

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
public class AlertsCleanerRouter extends ScheduledRouter {

    /**
     * URI template in which %s is replaced by the cron expression.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of(
        "alertsCleanerSchedulerRoute",
        -1,
        "quartz://alertsCleanerTimer?cron=%s"
    );

    private final PropertyMapper propertyMapper;

    public AlertsCleanerRouter(CamelContext camelContext,
                               PropertyMapper propertyMapper,
                               @Qualifier("alertsCleanerIdempotentRepository") HazelcastIdempotentRepository repository) {
        super(camelContext, repository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {

        // Consumes from the SEDA channel, logs the jobRunId header at debug level and calls run on
        // the bean registered as alertsCleanerJob.
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("alertsCleanerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // Reads the same property name that the job returns from getCronExpressionPropertyName.
        return propertyMapper.getByOrganizationIdAndName(organizationId, AlertsCleanerJob.CRON_EXPRESSION_PROPERTY);
    }

    @Override
    public String getCronExpressionDefaultValue() {
        // Shares the job's default so the router and the job agree when no cron is configured.
        return AlertsCleanerJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.ALERTS_CLEANER_ROUTE;
    }
}
