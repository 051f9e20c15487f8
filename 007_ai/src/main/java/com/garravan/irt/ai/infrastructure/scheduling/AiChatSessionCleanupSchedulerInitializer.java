/*
 * At bean initialization, registers one Camel timer route that calls the chat session cleanup
 * service on every tick, with the period read from a property in milliseconds.
 * initializeSchedulers first removes any route already registered under the same id and then adds
 * a fresh one, so the route id links the two steps. Any failure is logged and not rethrown, so the
 * application keeps running without the schedule.
 */
package com.garravan.irt.ai.infrastructure.scheduling;

import com.garravan.irt.ai.application.chat.AiChatSessionCleanupService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Periodically deletes AI chat sessions older than the retention period.
 */
@Slf4j
@Component
public class AiChatSessionCleanupSchedulerInitializer {

    /**
     * Used both to name the route and to find it again in cancelScheduling, so it must stay unique
     * within the CamelContext.
     */
    private static final String cleanupRouteId = "aiChatSessionCleanupRoute";
    /**
     * The %d placeholder takes the period in milliseconds; fixedRate=true keeps ticks on a fixed
     * schedule instead of counting each period from the end of the previous run.
     */
    private static final String cleanupSourceTemplate = "timer://aiChatSessionCleanupTimer?fixedRate=true&period=%d";

    private final CamelContext camelContext;
    private final AiChatSessionCleanupService aiChatSessionCleanupService;
    private final String cleanupSource;

    public AiChatSessionCleanupSchedulerInitializer(CamelContext camelContext,
                                                    AiChatSessionCleanupService aiChatSessionCleanupService,
                                                    @Value("${irt.ai.chat-session-cleanup-period-ms:86400000}") long cleanupPeriodMs) {
        this.camelContext = camelContext;
        this.aiChatSessionCleanupService = aiChatSessionCleanupService;
        this.cleanupSource = String.format(cleanupSourceTemplate, cleanupPeriodMs);
    }

    @PostConstruct
    public void initializeSchedulers() {
        log.debug("#initializeSchedulers");
        try {
            // Runs before addRoutes so that a repeated initialization replaces the route rather
            // than clashing with an existing one under the same id.
            cancelScheduling(cleanupRouteId);
            camelContext.addRoutes(createCleanupRouter());
        } catch (Exception exception) {
            // Also catches the RuntimeException thrown by cancelScheduling, in which case no route
            // is added; the bean still starts, and this log line is the only sign that cleanup is
            // not scheduled.
            log.error("Scheduler initialization failed: {}", exception.getMessage(), exception);
        }
    }

    private RouteBuilder createCleanupRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                // Each timer tick creates an exchange whose content the processor ignores; it only
                // triggers the service call.
                from(cleanupSource)
                    .routeId(cleanupRouteId)
                    .log(LoggingLevel.DEBUG, log, "Starting AI chat session cleanup")
                    .process(exchange ->
                        aiChatSessionCleanupService.deleteSessionsOlderThanRetentionPeriod()
                    )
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
            // Gives in-flight exchanges up to 60 seconds to finish, because the route has to be
            // stopped before removeRoute can take it out.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            camelContext.removeRoute(routeId);
        } catch (InterruptedException exception) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before wrapping.
            Thread.currentThread().interrupt();
            throw new RuntimeException(exception);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
