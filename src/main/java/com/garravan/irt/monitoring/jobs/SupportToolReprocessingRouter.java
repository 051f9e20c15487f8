/*
 * Defines the Camel route that reads run messages from the reprocessing channel and calls run on
 * the bean supportToolReprocessingJob. The base ScheduledRouter gets the scheduler route, the
 * organization's cron property and its default from this class, and a Hazelcast idempotent
 * repository through the constructor.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Camel route that hands each queued support-tool reprocessing run to the job bean.
 */
@Component
public class SupportToolReprocessingRouter extends ScheduledRouter {

    /**
     * Scheduler route whose Quartz URI template holds a %s for the cron expression.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of(
        "supportToolReprocessingSchedulerRoute",
        -1,
        "quartz://supportToolReprocessingTimer?cron=%s"
    );

    private final PropertyMapper propertyMapper;

    public SupportToolReprocessingRouter(CamelContext camelContext,
                                         PropertyMapper propertyMapper,
                                         @Qualifier("supportToolReprocessingIdempotentRepository") HazelcastIdempotentRepository repository) {
        super(camelContext, repository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {
        // Source channel, route id and startup order all come from one route constant, so changing
        // that constant moves the whole route.
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("supportToolReprocessingJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // Reads the organization's cron setting under the property name the job declares, so job
        // and router share one key.
        return propertyMapper.getByOrganizationIdAndName(organizationId, SupportToolReprocessingJob.CRON_EXPRESSION_PROPERTY);
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return SupportToolReprocessingJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.SUPPORT_TOOL_REPROCESSING_ROUTE;
    }
}
