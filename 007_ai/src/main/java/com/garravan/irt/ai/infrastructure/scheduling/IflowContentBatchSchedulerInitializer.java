/*
 * Registers two independent Camel timer routes when the bean is initialized. One polls iflow
 * content batches, every 5 minutes by default. The other deletes completed batches, once a day by
 * default. Both existing routes are cancelled before either new route is added, and all of this
 * runs inside one try block. A failure therefore stops every later step: if cancelling fails,
 * neither route is added, and if only the second addRoutes fails, polling runs without cleanup.
 * Errors are logged, not rethrown, so startup continues.
 */
package com.garravan.irt.ai.infrastructure.scheduling;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchCleanupService;
import com.garravan.irt.ai.application.batch.service.IflowContentBatchPollService;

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
public class IflowContentBatchSchedulerInitializer {

    /**
     * Each route id is paired with its own timer name, so the two schedules tick independently and
     * can be cancelled one by one.
     */
    private static final String batchPollingRouteId = "iflowEmbeddingBatchPollingRoute";
    private static final String batchPollingSourceTemplate = "timer://iflowEmbeddingBatchPollingTimer?fixedRate=true&period=%d";
    private static final String batchCleanupRouteId = "iflowEmbeddingBatchCleanupRoute";
    private static final String batchCleanupSourceTemplate = "timer://iflowEmbeddingBatchCleanupTimer?fixedRate=true&period=%d";

    private final CamelContext camelContext;
    /**
     * Its type is the poll service; only pollIflowContentBatches is called on it.
     */
    private final IflowContentBatchPollService iflowDocumentationPollBatchService;
    private final IflowContentBatchCleanupService iflowContentBatchCleanupService;
    private final String batchPollingSource;
    private final String batchCleanupSource;

    public IflowContentBatchSchedulerInitializer(CamelContext camelContext,
                                                 IflowContentBatchPollService iflowDocumentationPollBatchService,
                                                 IflowContentBatchCleanupService iflowContentBatchCleanupService,
                                                 @Value("${irt.ai.batch-polling-period-ms:300000}") long batchPollingPeriodMs,
                                                 @Value("${irt.ai.batch-cleanup-period-ms:86400000}") long batchCleanupPeriodMs) {
        this.camelContext = camelContext;
        this.iflowDocumentationPollBatchService = iflowDocumentationPollBatchService;
        this.iflowContentBatchCleanupService = iflowContentBatchCleanupService;
        this.batchPollingSource = String.format(batchPollingSourceTemplate, batchPollingPeriodMs);
        // With the default 86400000 ms the cleanup timer ticks once every 24 hours.
        this.batchCleanupSource = String.format(batchCleanupSourceTemplate, batchCleanupPeriodMs);
    }

    @PostConstruct
    public void initializeSchedulers() {
        log.debug("#initializeSchedulers");
        try {
            // Both cancellations run before either add, so a re-run never leaves an old and a new
            // route registered under the same id.
            cancelScheduling(batchPollingRouteId);
            cancelScheduling(batchCleanupRouteId);
            camelContext.addRoutes(createBatchPollingRouter());
            // If this add throws, the polling route added on the previous line stays registered
            // and running.
            camelContext.addRoutes(createBatchCleanupRouter());
        } catch (Exception exception) {
            // This also catches RuntimeExceptions from cancelScheduling, which are not rethrown.
            log.error("Scheduler initialization failed: {}", exception.getMessage(), exception);
        }
    }

    private RouteBuilder createBatchPollingRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(batchPollingSource)
                    .routeId(batchPollingRouteId)
                    .log(LoggingLevel.DEBUG, log, "Starting iflow content batch polling")
                    .process(exchange -> {
                        // Runs on the timer's thread for every tick; the exchange itself carries
                        // nothing the call uses.
                        iflowDocumentationPollBatchService.pollIflowContentBatches();
                    })
                    .end();
            }
        };
    }

    private RouteBuilder createBatchCleanupRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(batchCleanupSource)
                    .routeId(batchCleanupRouteId)
                    .log(LoggingLevel.DEBUG, log, "Starting iflow content batch cleanup")
                    .process(exchange -> {
                        // The age limit comes from the service method itself; the period property
                        // only sets how often the check runs.
                        iflowContentBatchCleanupService.deleteCompletedBatchesOlderThanOneDay();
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

            // Waits up to 60 seconds for running exchanges before stopping, since removeRoute
            // needs a stopped route.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            camelContext.removeRoute(routeId);
        } catch (InterruptedException exception) {
            // Sets the interrupt flag again, because catching InterruptedException clears it, and
            // then wraps the exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(exception);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
