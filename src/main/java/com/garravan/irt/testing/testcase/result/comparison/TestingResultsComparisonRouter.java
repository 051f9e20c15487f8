/*
 * Defines one Camel route: the result id in the body goes to the comparison service bean, then the
 * body is replaced by the testRunId header, wrapped in a one-element list and sent to the report
 * generation splitting route.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Comparison of single test run results: the result id is the body, organizationId and testRunId
 * are headers. After the comparison the report of the test run is rebuilt.
 */
@Slf4j
@Component
public class TestingResultsComparisonRouter extends RouteBuilder {

    @Override
    public void configure() throws Exception {
        from(TestingResultsComparisonService.DISTRIBUTION_FOR_SINGLE_TEST_RUN_RESULT_ROUTE)
            .routeId("distributionForSingleTestRunResultRoute")
            .log(LoggingLevel.DEBUG, log, "Comparing test run result ${body} of test run ${header.testRunId}")
            .bean("testingResultsComparisonService", "compareTestRunResult")
            .setBody(simple("${header.testRunId}"))
            .process(exchange -> exchange.getIn().setBody(java.util.Collections.singletonList(exchange.getIn().getBody(String.class))))
            .to(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel);
    }
}
