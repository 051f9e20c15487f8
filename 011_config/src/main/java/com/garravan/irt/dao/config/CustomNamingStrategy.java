/*
 * Converts Java property names into snake_case names for Jackson serialization and
 * deserialization. A fixed set of property names gets shortened or renamed forms, and every other
 * name goes through Jackson's standard snake_case conversion. Jackson applies the strategy to each
 * property name once the strategy is registered.
 */
package com.garravan.irt.dao.config;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * Extending SnakeCaseStrategy keeps Jackson's usual conversion for any name the switch does not
 * list.
 */
public class CustomNamingStrategy extends PropertyNamingStrategies.SnakeCaseStrategy {

    /**
     * Input must be non-null, because a switch on a null String throws NullPointerException before
     * the fallback is reached. Matching is exact and case-sensitive on the whole name, so "values"
     * or "Value" fall through to the default conversion.
     */
    @Override
    public String translate(String input) {
        // Each case returns at once, so there is no fall-through between cases, and a listed name
        // never reaches the superclass.
        switch (input) {
            case "value":
                return "val";

            case "lastSynchronizationDate":
                return "last_sync_date";

            case "testConfigurationModificationDate":
                return "test_config_mod_date";

            case "testConfigurationModifiedBy":
                return "test_config_mod_by";

            case "recordingConfigurationId":
                return "rec_config_id";

            case "testConfigurationId":
                return "test_config_id";

            case "recordingRequestId":
                return "rec_request_id";

            case "messageCount":
                return "msg_count";

            // Generic names such as state, binary, idempotent and source get prefixed or suffixed
            // forms here. This applies to every class serialized with this strategy, not to one
            // type only.
            case "state":
                return "rec_state";

            case "outboundGroupId":
                return "outb_group_id";

            case "orderNumber":
                return "order_num";

            case "messageType":
                return "msg_type";

            case "inboundMessageId":
                return "inbound_msg_id";

            case "expectedMessageId":
                return "expected_msg_id";

            case "testingTemplateId":
                return "test_template_id";

            case "testingTemplateRunId":
                return "test_template_run_id";

            case "password":
                return "passwd";

            case "passwordChangeRequired":
                return "pwd_change_required";

            case "clientReceivedStartTime":
                return "client_rec_start_time";

            case "timePassedAfterClientReceivedStartTime":
                return "time_passed_after_start";

            case "apiProxyTrackedObjectGroupId":
                return "tr_object_group_id";

            case "defaultAssigneeEmail":
                return "def_assignee_email";

            case "defaultTicketType":
                return "def_ticket_type";

            case "defaultSourceLandscapeId":
                return "def_src_landscape_id";

            case "defaultTargetLandscapeId":
                return "def_tgt_landscape_id";

            case "defaultMigrationLandscapeId":
                return "def_migr_landscape_id";

            case "useIntegratedTransportManagement":
                return "integrated_transport_mgmt";

            case "proMonitoredMessageMetadataId":
                return "pro_mon_message_metadata_id";

            case "cpiMonitoredMessageMetadataId":
                return "cpi_mon_message_metadata_id";

            case "cpiMonitoredMessageRunId":
                return "cpi_mon_message_run_id";

            case "cpiMonitoredMessageRunStepId":
                return "cpi_mon_message_run_step_id";

            case "binary":
                return "binary_landscape";

            case "idempotent":
                return "idempotent_landscape";

            case "source":
                return "source_tracked_object";

            case "doNotSendNotificationsAutomatically":
                return "dont_send_notif_automatically";

            case "doNotSendNotificationsForMessagesWithRetryStatusImmediately":
                return "dont_send_notif_for_retry_mes";

            case "periodAfterWhichMessageWithRetryStatusIsConsideredHandled":
                return "period_after_retry_mes_handled";
        }

        // Unlisted names are split at uppercase letters and lowercased, for example
        // "lastModifiedBy" becomes "last_modified_by".
        return super.translate(input);
    }
}
