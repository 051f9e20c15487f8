/*
 * Defines Camel routes that turn changed test runs into Excel report jobs. When scheduling is
 * enabled, each active organization is split into its own exchange and passed to a filtering
 * route, which asks the report service for the test run ids to rebuild. A splitting route then
 * puts each id on a Hazelcast-backed SEDA queue. A single Hazelcast idempotent repository, keyed
 * by "testRunId|organizationId", is shared between the splitting route, which adds keys, and the
 * consuming route, which removes them when a report task ends.
 */
package com.garravan.irt.testing.testcase.report;

import com.hazelcast.core.HazelcastInstance;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE;

@Slf4j
@Component
public class TestCaseReportGenerationRouter extends RouteBuilder {

    /**
     * Name of the Hazelcast map behind the idempotent repository; nodes on the same cluster share
     * its keys, so a run queued by one node is not queued again by another.
     */
    public static final String TEST_CASE_REPORT_GENERATION_IDEMPOTENT_REPOSITORY = "testCaseReportGenerationIdempotentRepository";

    /**
     * Number of concurrent consumers on the report queue; the default of 1 builds reports one at a
     * time on this node.
     */
    private final int testCaseReportGenerationConcurrentConsumersLimit;

    /**
     * When false, the scheduler route is not registered, but the filtering, splitting and
     * generation routes still are.
     */
    private final boolean enableScheduledTestCaseReportGeneration;

    private final HazelcastInstance hazelcastInstance;

    public TestCaseReportGenerationRouter(
        @Value("${irt.testing.test-case-report-generation-concurrent-consumers-limit:1}") int testCaseReportGenerationConcurrentConsumersLimit,
        @Value("${irt.testing.enable-scheduled-test-case-report-generation:true}") boolean enableScheduledTestCaseReportGeneration,
        HazelcastInstance hazelcastInstance) {
        this.testCaseReportGenerationConcurrentConsumersLimit = testCaseReportGenerationConcurrentConsumersLimit;
        this.enableScheduledTestCaseReportGeneration = enableScheduledTestCaseReportGeneration;
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() throws Exception {
        // One instance is captured by both the splitting route and the doFinally processor, so the
        // keys they add and remove live in the same map.
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(
            hazelcastInstance, TEST_CASE_REPORT_GENERATION_IDEMPOTENT_REPOSITORY
        );

        if (enableScheduledTestCaseReportGeneration) {
            // Splitting the active organizations gives each one its own exchange carrying an
            // organizationId header, which the filtering service and the idempotency key both
            // read.
            from(TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.sourceChannel)
                .routeId(TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.routeId)
                .startupOrder(TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.order)
                .log(LoggingLevel.DEBUG, log,
                    "Starting scheduled process for test case report generation.")
                .bean("organizationDao", "getActiveOrganizations")
                .split(body())
                .setHeader("organizationId", simple("${body.id}"))
                .to(TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
                .end();
        }

        // The service call replaces the body with the test run ids to process; the splitting route
        // calls size() on that body, so it must be a collection.
        from(TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
            .routeId(TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.routeId)
            .startupOrder(TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.order)
            .log(LoggingLevel.DEBUG, log,
                "Test case report generation for organization ${header.organizationId}. Fetching and filtering test run ids")
            .bean("testCaseReportGenerationService", "fetchAndFilterChangedTestRunsForReportGeneration")
            .to(TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel);

        // An empty list fails the size check and nothing is queued. Each id becomes a testRunId
        // header; for run 42 in organization 7 the key is "42|7", and if that key is already
        // stored, the exchange is dropped. Each accepted run then waits 50 ms synchronously before
        // it is queued, with the id as the body.
        from(TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel)
            .routeId(TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.routeId)
            .startupOrder(TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.order)
            .choice()
            .when(simple("${body.size()} > 0"))
            .log(LoggingLevel.DEBUG, log,
                "Found ${body.size()} test runs with updates. "
                    + "Excel report will be generated for test runs: ${body}")
            .split(body())
            .setHeader("testRunId", simple("${body}"))
            .idempotentConsumer(simple("${header.testRunId}|${header.organizationId}"), repository)
            .log(LoggingLevel.DEBUG, log,
                "Adding test run ${header.testRunId} to the queue for report generation.")
            .delay(50).syncDelayed().end()
            .setBody(simple("${header.testRunId}"))
            .to(TEST_CASE_REPORT_GENERATION_ROUTE.sourceChannel)
            .end()
            .end()
            .endChoice()
            .end();

        // transferExchange=true sends the headers through the queue with the body, and both the
        // log lines and the key rebuilt in doFinally need testRunId and organizationId. Because
        // the key is removed in doFinally, a failed build does not block a later pass from queuing
        // the same run again.
        fromF("hazelcast-seda:testing/testRunsPreparedForReportGeneration?concurrentConsumers=%d&transferExchange=true",
            testCaseReportGenerationConcurrentConsumersLimit)
            .routeId(TEST_CASE_REPORT_GENERATION_ROUTE.routeId)
            .startupOrder(TEST_CASE_REPORT_GENERATION_ROUTE.order)
            .doTry()
            .log(LoggingLevel.DEBUG, log,
                "Generating report for test run: ${header.testRunId} (organizationId: ${header.organizationId})")
            .bean("testCaseReportGenerationService", "buildReport")
            .log(LoggingLevel.DEBUG, log,
                "Report generation task finished for test run ${header.testRunId} "
                    + "(organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
            .log(LoggingLevel.DEBUG, log,
                "Removing test run entry ${header.testRunId} from idempotent repository.")
            .process(exchange -> repository.remove(buildReportGenerationIdempotentConsumerKey(exchange)))
            .end();
    }

    /**
     * Must give exactly the same text as the idempotentConsumer expression, for example "42|7"; a
     * different format would remove nothing and leave the run blocked in the repository.
     */
    private String buildReportGenerationIdempotentConsumerKey(Exchange exchange) {
        return "%s|%s".formatted(
            exchange.getIn().getHeader("testRunId"),
            exchange.getIn().getHeader("organizationId")
        );
    }
}
