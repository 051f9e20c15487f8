/*
 * Defines two Camel routes for metric cleanup. The schedule route loads the active organizations
 * and splits them into one exchange each. It sets an organizationId header, clears the body, and
 * adds a jobRunId built from that id and the fireTime header. It then passes the exchange through
 * a Hazelcast-backed idempotent consumer, pauses 50 ms on the calling thread and sends it to the
 * cleaner route. The cleaner route invokes cleanMetrics on the metricsCleanerJob bean, which binds
 * the organizationId header to its parameter.
 */
package com.garravan.irt.monitoring.metric;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MetricsCleanerRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        // The repository lives in Hazelcast, so jobRunIds already seen are shared by every
        // application instance in the same Hazelcast cluster, not just this one.
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(hazelcastInstance, "metricsCleanerIdempotentRepository");

        // The pattern stops at minutes, so two fire times within the same minute give the same
        // jobRunId for an organization, and the idempotent consumer filters out the second one.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

        // jobRunId (organization + fire time) lets each organization be processed only once per scheduled run
        from(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Starting scheduled process for cleaning metrics")
            .bean("organizationDao", "getActiveOrganizations")
            .split(body())
                .setHeader("organizationId", simple("${body.id}"))
                .setBody(simple("${null}"))
                .process(exchange -> exchange.getIn().setHeader(
                     "jobRunId",
                                String.format(
                                        "%s-%s",
                                        exchange.getIn().getHeader("organizationId"),
                                        dateFormat.format(exchange.getIn().getHeader("fireTime"))
                                )
                        )
                )
                .log(LoggingLevel.DEBUG, "Cleaning metrics for organization with id: ${header.organizationId}, jobRunId: ${header.jobRunId}")
                .idempotentConsumer(simple("${header.jobRunId}"), repository)
                    .delay(50)
                    .syncDelayed()
                    .end()
                .to(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.sourceChannel)
            .end()
        .end();

        // The body was set to null in the schedule route, so the organizationId header is the only
        // input the cleanup bean receives.
        from(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Cleaning old metrics for organization ${header.organizationId}")
                .bean("metricsCleanerJob", "cleanMetrics");
    }
}
