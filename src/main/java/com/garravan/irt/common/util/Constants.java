/*
 * Lists the property names shown on the configuration page. List.of makes the list unmodifiable
 * and rejects nulls, and its order is the order callers iterate in. The three bot names are also
 * written as separate literals in GarravanBotUtils, so renaming one means changing both.
 */
package com.garravan.irt.common.util;

import java.util.List;

public final class Constants {

    /**
     * Organization properties shown and edited on the application configuration page.
     */
    public static final List<String> APPLICATION_CONFIGURATION_PROPERTIES = List.of(
        "enableTemplateRunnerJob",
        "schedulerCron",
        "isScheduleTemplates",
        "enableAlertsCleanerTask",
        "alertsCleaningCron",
        "alertsRetentionConfig",
        "enableSupportToolReprocessingTask",
        "supportToolReprocessingTask",
        "transportCreatorCanApproveOwnTransports",
        "useBundledCsvReportGenerationStrategy",
        "enableGarravanBot",
        "openAiDefaultModel",
        "openAiDefaultTemperature",
        "pwdOpenAiApiKey"
    );

    private Constants() {
    }

}
