package com.garravan.irt.service;

import com.garravan.irt.common.jobs.AbstractJob;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * direct:propertiesUpdateNotifier (sent after organization properties were saved, body = the
 * organization id): the scheduled jobs re-read their enabled flag and cron expression for that
 * organization.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PropertiesUpdateNotifierRouter extends RouteBuilder {

    public static final String PROPERTIES_UPDATE_NOTIFIER_ROUTE = "direct:propertiesUpdateNotifier";

    private final List<AbstractJob> jobs;

    @Override
    public void configure() {
        from(PROPERTIES_UPDATE_NOTIFIER_ROUTE)
            .routeId("propertiesUpdateNotifierRoute")
            .process(exchange -> {
                String organizationId = exchange.getIn().getBody(String.class);
                for (AbstractJob job : jobs) {
                    try {
                        job.resetScheduling(organizationId);
                    } catch (Exception ex) {
                        log.error("Scheduling of job {} could not be reset for organization {}", job.getClass().getSimpleName(), organizationId, ex);
                    }
                }
            });
    }
}
