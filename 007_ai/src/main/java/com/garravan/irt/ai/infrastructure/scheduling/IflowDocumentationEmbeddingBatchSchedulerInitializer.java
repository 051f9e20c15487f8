/*
 * At bean initialization, registers a Camel timer route that starts embedding batch creation for
 * iflow documentation, every 5 minutes by default. The route is only registered if the embedding
 * service reports that embedding is available. That check runs once, here, and nothing in this
 * class adds the route later. When embedding is available, any route already registered under the
 * same id is cancelled before a new one is added. Any exception, including one from the
 * availability check, is logged and not rethrown.
 */
package com.garravan.irt.ai.infrastructure.scheduling;

import com.garravan.irt.ai.application.documentation.embedding.IflowDocumentationEmbeddingService;
import com.garravan.irt.ai.application.documentation.embedding.batch.IflowDocumentationEmbeddingBatchService;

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
public class IflowDocumentationEmbeddingBatchSchedulerInitializer {

    /**
     * Despite the constant's name, this is the id of the embedding batch route; cancelScheduling
     * looks it up by this value.
     */
    private static final String batchInitRouteId = "iflowDocumentationEmbeddingBatchRoute";
    private static final String batchInitSourceTemplate = "timer://iflowDocumentationEmbeddingBatchTimer?fixedRate=true&period=%d";

    private final CamelContext camelContext;
    private final IflowDocumentationEmbeddingBatchService iflowDocumentationEmbeddingBatchService;
    /**
     * Only used for the one-time availability check in initializeSchedulers; the timer route
     * itself never calls it.
     */
    private final IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService;
    private final String batchInitSource;

    public IflowDocumentationEmbeddingBatchSchedulerInitializer(CamelContext camelContext,
                                                                 IflowDocumentationEmbeddingBatchService iflowDocumentationEmbeddingBatchService,
                                                                 IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService,
                                                                 @Value("${irt.ai.embedding-batch-period-ms:300000}") long embeddingBatchPeriodMs) {
        this.camelContext = camelContext;
        this.iflowDocumentationEmbeddingBatchService = iflowDocumentationEmbeddingBatchService;
        this.iflowDocumentationEmbeddingService = iflowDocumentationEmbeddingService;
        this.batchInitSource = String.format(batchInitSourceTemplate, embeddingBatchPeriodMs);
    }

    @PostConstruct
    public void initializeSchedulers() {
        log.debug("#initializeSchedulers");
        try {
            // Evaluated only once, when the bean is initialized, so the outcome holds until the
            // bean is initialized again.
            boolean embeddingAvailable = iflowDocumentationEmbeddingService.isEmbeddingAvailable();

            if (!embeddingAvailable) {
                log.debug("#initializeSchedulers: embedding not available, skipping");
                // Returning here also skips cancelScheduling, so a route already registered under
                // this id would stay in place.
                return;
            }

            // Runs only after the availability check passes, and always before addRoutes.
            cancelScheduling(batchInitRouteId);
            camelContext.addRoutes(createBatchInitRouter());
        } catch (Exception exception) {
            // Covers failures of the availability check, the cancellation and the route
            // registration alike; startup continues in every case.
            log.error("Scheduler initialization failed: {}", exception.getMessage(), exception);
        }
    }

    private RouteBuilder createBatchInitRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(batchInitSource)
                    .routeId(batchInitRouteId)
                    .log(LoggingLevel.DEBUG, log, "Starting iflow documentation embedding batch creation")
                    .process(exchange -> {
                        // Called on every timer tick; the exchange carries nothing the call uses.
                        iflowDocumentationEmbeddingBatchService.createEmbeddingBatches();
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

            // Gives running exchanges up to 60 seconds, because removeRoute needs the route to be
            // stopped first.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            camelContext.removeRoute(routeId);
        } catch (InterruptedException exception) {
            // Sets the interrupt flag again, since catching InterruptedException clears it, and
            // then rethrows it wrapped.
            Thread.currentThread().interrupt();
            throw new RuntimeException(exception);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
