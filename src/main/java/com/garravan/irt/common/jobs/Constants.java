/*
 * Holds immutable Route descriptors, each pairing a Camel route id with a startup order and the
 * endpoint URI the route consumes from. Route builders and producers read the same constant, so
 * changing a URI here changes both ends together. Routes of one area share an order band: the 100s
 * for change tracking, the 200s for monitoring and the 300s for testing.
 */
package com.garravan.irt.common.jobs;

/**
 * Camel route metadata shared by routers and by the code that sends to them.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Route id, startup order (a negative order means none is set) and the endpoint URI the route
     * consumes from, which is also the URI producers send to.
     */
    public static final class Route {

        public final String routeId;
        public final int order;
        public final String sourceChannel;

        /**
         * Private, so routes are created only through of.
         */
        private Route(String routeId, int order, String sourceChannel) {
            this.routeId = routeId;
            this.order = order;
            this.sourceChannel = sourceChannel;
        }

        /**
         * Does no validation, so keeping route ids and orders unique is up to whoever adds a
         * route.
         */
        public static Route of(String routeId, int order, String sourceChannel) {
            return new Route(routeId, order, sourceChannel);
        }
    }

    /**
     * The application's fixed routes. Startup orders must be unique within the Camel context and
     * below 1000, where Camel starts numbering the routes that set none.
     */
    public static final class CoreRoutes {

        private CoreRoutes() {
        }

        // change tracking
        public static final Route CTT_SYNCHRONIZATION_FILTERING_ROUTE = Route.of(
            "cttSynchronizationFilteringRoute", 100, "seda:changetracking/synchronizationFiltering");
        /**
         * Preparing and generation have consecutive orders, 110 and 111, so Camel starts the
         * preparing route first.
         */
        public static final Route OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE = Route.of(
            "operationMappingUsageReportPreparingRoute", 110, "seda:changetracking/operationMappingUsageReportPreparing");
        public static final Route OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE = Route.of(
            "operationMappingUsageReportGenerationRoute", 111, "seda:changetracking/operationMappingUsageReportGeneration");

        // monitoring (Quartz sets the "fireTime" header the schedulers read)
        public static final Route MONITORING_SCHEDULER_ROUTE = Route.of(
            "monitoringSchedulerRoute", 200, "quartz://monitoring/metricsCollectorTimer?cron=0+*/5+*+*+*+?");
        public static final Route MONITORING_ROUTE = Route.of(
            "monitoringRoute", 201, "seda:monitoring/collectMetrics");
        /**
         * Quartz cron 0 30 1 * * ?: once a day at 01:30:00.
         */
        public static final Route METRICS_CLEANER_SCHEDULE_ROUTE = Route.of(
            "metricsCleanerScheduleRoute", 210, "quartz://monitoring/metricsCleanerTimer?cron=0+30+1+*+*+?");
        public static final Route METRICS_CLEANER_ROUTE = Route.of(
            "metricsCleanerRoute", 211, "seda:monitoring/cleanMetrics");
        public static final Route ALERTS_CLEANER_ROUTE = Route.of(
            "alertsCleanerRoute", 220, "seda:monitoring/alertsCleaner");
        public static final Route SUPPORT_TOOL_REPROCESSING_ROUTE = Route.of(
            "supportToolReprocessingRoute", 230, "seda:monitoring/supportToolReprocessing");

        // testing
        public static final Route WS_POLLING_GLOBAL_ROUTE = Route.of(
            "wsPollingGlobalRoute", 300, "seda:testing/wsPollingGlobal");
        /**
         * Seda endpoints queue exchanges in memory and hand them to consumer threads, so a sender
         * does not wait for the route to finish.
         */
        public static final Route PARTIAL_TEST_CASE_RUNNING_ROUTE = Route.of(
            "partialTestCaseRunningRoute", 310, "seda:testing/partialTestCaseRunning");
        public static final Route SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE = Route.of(
            "sendRegressionMessageForTestRunsRoute", 311, "seda:testing/sendRegressionMessageForTestRuns");
        public static final Route TEMPLATE_RUNNER_ROUTE = Route.of(
            "templateRunnerRoute", 320, "seda:testing/templateRunner");
        public static final Route TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE = Route.of(
            "testCaseReportGenerationSchedulerRoute", 330, "quartz://testing/testCaseReportGenerationTimer?cron=0+*/10+*+*+*+?");
        /**
         * Direct endpoints run in the sender's thread, unlike seda, so a sender waits until the
         * route finishes.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE = Route.of(
            "testCaseReportGenerationFilteringRoute", 331, "direct:testing/testCaseReportGenerationFiltering");
        public static final Route TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE = Route.of(
            "testCaseReportGenerationSplittingRoute", 332, "direct:testing/testCaseReportGenerationSplitting");
        /**
         * The consumer reads this queue with transferExchange=true, so the producer sends the
         * headers along too.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_ROUTE = Route.of(
            "testCaseReportGenerationRoute", 333, "hazelcast-seda:testing/testRunsPreparedForReportGeneration?transferExchange=true");
    }

}
