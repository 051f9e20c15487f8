/*
 * At bean initialization, registers one Camel timer route that asks the documentation batch
 * service to create iflow documentation batches on every tick, every 5 minutes by default.
 * initializeSchedulers cancels any route already registered under the route id before adding a new
 * one. Failures are logged rather than rethrown, so the application starts without the schedule.
 */
package com.garravan.irt.ai.infrastructure.scheduling;

import com.garravan.irt.ai.application.documentation.batch.IflowDocumentationBatchService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IflowDocumentationBatchSchedulerInitializer {

    /**
     * This id is how cancelScheduling finds an earlier registration, so it must not be reused by
     * another route in the same CamelContext.
     */
    private static final String batchInitRouteId = "iflowDocumentationBatchInitRoute";
    private static final String batchInitSourceTemplate = "timer://iflowDocumentationBatchInitTimer?fixedRate=true&period=%d";

    private final CamelContext camelContext;
    private final IflowDocumentationBatchService iflowDocumentationBatchService;
    private final String batchInitSource;

    public IflowDocumentationBatchSchedulerInitializer(CamelContext camelContext,
                                                       IflowDocumentationBatchService iflowDocumentationBatchService,
                                                       @Value("${irt.ai.documentation-batch-period-ms:300000}") long documentationBatchPeriodMs) {
        this.camelContext = camelContext;
        this.iflowDocumentationBatchService = iflowDocumentationBatchService;
        this.batchInitSource = String.format(batchInitSourceTemplate, documentationBatchPeriodMs);
    }

    @PostConstruct
    public void initializeSchedulers() {
        log.debug("#initializeSchedulers");
        try {
            // A RuntimeException thrown here skips addRoutes and lands in the catch below.
            cancelScheduling(batchInitRouteId);
            camelContext.addRoutes(createBatchInitRouter());
        } catch (Exception exception) {
            // This is the only signal that batch creation is not scheduled; the bean itself still
            // initializes.
            log.error("Scheduler initialization failed: {}", exception.getMessage(), exception);
        }
    }

    private RouteBuilder createBatchInitRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(batchInitSource)
                    .routeId(batchInitRouteId)
                    .log(LoggingLevel.DEBUG, log, "Starting iflow documentation batch creation")
                    .process(exchange -> {
                        // Called once per tick, with nothing taken from the exchange.
                        iflowDocumentationBatchService.createIflowDocumentationBatches();
                    })
                    .end();
            }
        };
    }

    // Stops and removes an already registered route so it can be added again.
    private void cancelScheduling(String routeId) {
        try {
            Route route = camelContext.getRoute(routeId);
            if (route == null) {
                return;
            }

            // Allows running exchanges up to 60 seconds to finish, because the route has to be
            // stopped before it can be removed.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            camelContext.removeRoute(routeId);
        } catch (InterruptedException exception) {
            // Sets the interrupt flag again, since catching InterruptedException clears it, and
            // then wraps the exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(exception);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
