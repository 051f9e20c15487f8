/*
 * Each call to schedule builds one Quartz route for one organization. That route stamps every
 * firing with the organization id and a minute-level run id, lets it through the idempotent
 * consumer, and sends it to the subclass's seda channel. schedule always calls unschedule first,
 * so calling it again after the cron property changes replaces the route instead of adding a
 * second one. Both methods are synchronized on the router, so a remove and a re-add for the same
 * organization cannot interleave. unschedule and isScheduled find the route only through the id
 * built by getSchedulerRouteId, so all three must keep that format.
 */
package com.garravan.irt.common.jobs.route;

import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Property;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.camel.spi.IdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

/**
 * Router of a per-organization scheduled job. The subclass's own route (configure) consumes the
 * seda channel and calls the job; this class adds and removes, for each organization, a Quartz
 * scheduler route that fires on the organization's cron expression and sends one message per
 * firing to the seda channel. The Hazelcast idempotent repository keys each firing by organization
 * and minute (header jobRunId), so a run starts only once across the cluster.
 */
@Slf4j
public abstract class ScheduledRouter extends RouteBuilder {

    public static final String ORGANIZATION_ID_HEADER = "organizationId";
    public static final String JOB_RUN_ID_HEADER = "jobRunId";

    private static final String QUARTZ_SCHEME = "quartz://";
    /**
     * FastDateFormat is thread-safe, so one instance serves all firings. Because the pattern stops
     * at minutes, two firings of one organization in the same minute (for example at second 0 and
     * second 30) get the same run id, and the idempotent consumer drops the second.
     */
    private static final FastDateFormat JOB_RUN_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");

    private final CamelContext camelContext;
    private final IdempotentRepository idempotentRepository;

    protected ScheduledRouter(CamelContext camelContext, HazelcastIdempotentRepository idempotentRepository) {
        super(camelContext);
        this.camelContext = camelContext;
        this.idempotentRepository = idempotentRepository;
    }

    /**
     * The organization's cron property; null or a blank value means the default is used.
     */
    public abstract Property getCronExpressionProperty(String organizationId);

    public abstract String getCronExpressionDefaultValue();

    /**
     * Scheduler route: its sourceChannel is a Quartz URI with one %s for the cron expression.
     */
    public abstract Constants.Route getSchedulerRouteMetadata();

    /**
     * Route that runs the job; the scheduler routes send to its sourceChannel.
     */
    public abstract Constants.Route getSedaRouteMetadata();

    /**
     * The cron expression in force for the organization.
     */
    public String getCronExpression(String organizationId) {
        Property property = getCronExpressionProperty(organizationId);
        // A missing property or a blank or whitespace-only value falls through to the default; a
        // non-blank value is trimmed before use.
        if (property != null && StringUtils.isNotBlank(property.getValue())) {
            return property.getValue().trim();
        }
        // The default is returned as the subclass gives it, without trimming.
        return getCronExpressionDefaultValue();
    }

    /**
     * (Re)creates the organization's scheduler route with its current cron expression.
     */
    public synchronized void schedule(String organizationId) throws Exception {
        // Removing first avoids a clash with a route of the same id already in the context, which
        // would otherwise make addRoutes fail on the second call.
        unschedule(organizationId);
        String cronExpression = getCronExpression(organizationId);
        String schedulerUri = buildSchedulerUri(organizationId, cronExpression);
        String routeId = getSchedulerRouteId(organizationId);
        String targetChannel = getSedaRouteMetadata().sourceChannel;
        log.info("Scheduling route {} with cron '{}' for organization {}", routeId, cronExpression, organizationId);

        // Adding routes to the running context starts the new route at once; the anonymous builder
        // captures the locals computed above.
        camelContext.addRoutes(new RouteBuilder(camelContext) {
            @Override
            public void configure() {
                from(schedulerUri)
                    .routeId(routeId)
                    .setHeader(ORGANIZATION_ID_HEADER, constant(organizationId))
                    .process(exchange -> exchange.getIn().setHeader(JOB_RUN_ID_HEADER, buildJobRunId(exchange, organizationId)))
                    .log(LoggingLevel.DEBUG, "Scheduled run ${header." + JOB_RUN_ID_HEADER + "}")
                    .idempotentConsumer(header(JOB_RUN_ID_HEADER), idempotentRepository)
                        .to(targetChannel)
                    .end();
            }
        });
    }

    /**
     * Removes the organization's scheduler route if it exists.
     */
    public synchronized void unschedule(String organizationId) throws Exception {
        String routeId = getSchedulerRouteId(organizationId);
        // getRoute returns null for an unknown id, so unscheduling an organization that was never
        // scheduled does nothing.
        if (camelContext.getRoute(routeId) != null) {
            log.info("Removing scheduled route {}", routeId);
            // Camel removes only stopped routes, so the stop must come before removeRoute.
            camelContext.getRouteController().stopRoute(routeId);
            camelContext.removeRoute(routeId);
        }
    }

    public boolean isScheduled(String organizationId) {
        return camelContext.getRoute(getSchedulerRouteId(organizationId)) != null;
    }

    private String getSchedulerRouteId(String organizationId) {
        // For a scheduler route id "sched" and organization "42" this gives "sched-42".
        return getSchedulerRouteMetadata().routeId + "-" + organizationId;
    }

    /**
     * The organization id becomes the Quartz group, so each organization has its own trigger.
     */
    private String buildSchedulerUri(String organizationId, String cronExpression) {
        // Spaces cannot stay in a URI, and the Quartz component reads '+' as a space. For example,
        // "0 0 2 * * *" becomes "0 0 2 * * ?" and then "0+0+2+*+*+?" before it is put into the %s.
        String uri = String.format(getSchedulerRouteMetadata().sourceChannel, toQuartzCron(cronExpression).replace(' ', '+'));
        if (uri.startsWith(QUARTZ_SCHEME)) {
            uri = QUARTZ_SCHEME + organizationId + "/" + uri.substring(QUARTZ_SCHEME.length());
        }
        return uri;
    }

    /**
     * Quartz needs '?' in the day-of-month or the day-of-week field; Spring-style expressions
     * such as "0 0 2 * * *" have '*' in both, and get '?' as day of week.
     */
    static String toQuartzCron(String cronExpression) {
        // StringUtils.split splits on any run of whitespace, so repeated spaces do not create
        // empty fields.
        String[] fields = StringUtils.split(cronExpression.trim());
        // Index 3 is day of month and index 5 is day of week. Expressions with fewer than six
        // fields, or with '?' already in either field, pass through unchanged.
        if (fields.length >= 6 && !"?".equals(fields[3]) && !"?".equals(fields[5])) {
            // A '*' day of week is the one dropped, so "0 0 2 * * *" becomes "0 0 2 * * ?".
            if ("*".equals(fields[5])) {
                fields[5] = "?";
            } else {
                // Otherwise day of week holds a value and day of month is replaced: "0 0 2 * *
                // MON" becomes "0 0 2 ? * MON", and "0 0 2 15 * MON" also loses its 15.
                fields[3] = "?";
            }
        }
        // The fields are rejoined with single spaces.
        return String.join(" ", fields);
    }

    private static String buildJobRunId(Exchange exchange, String organizationId) {
        // The Quartz consumer sets the fireTime header. When it is absent, the current time is
        // used, so the id then depends on when the processor runs.
        Date fireTime = exchange.getIn().getHeader("fireTime", Date.class);
        return String.format("%s-%s", organizationId, JOB_RUN_DATE_FORMAT.format(fireTime != null ? fireTime : new Date()));
    }

}
