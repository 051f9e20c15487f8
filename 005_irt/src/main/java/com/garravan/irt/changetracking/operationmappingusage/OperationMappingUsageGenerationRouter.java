/*
 * Defines two chained Camel routes for an operation mapping usage report. The preparing route
 * saves the incoming request in a header, runs the prepare step on the
 * operationMappingUsageService bean, and forwards the result to the generation route. The
 * generation route builds the report on the same bean. Channels, route ids and startup order come
 * from Constants.CoreRoutes.
 */
package com.garravan.irt.changetracking.operationmappingusage;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class OperationMappingUsageGenerationRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        from(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Starting process for operation mapping usage report preparing.")
            .setHeader("generateOperationMappingUsageReportRequest", body())
            .bean("operationMappingUsageService", "prepareOperationMappingUsageReport")
            .to(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.sourceChannel)
            .end();

        from(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Starting process for operation mapping usage report generation.")
            .bean("operationMappingUsageService", "buildOperationMappingReport")
            .log(LoggingLevel.DEBUG, log, "Operation mapping usage excel report has been generated.");
    }
}
