-- Testing (integration objects, messages, test cases, runs, suites, recordings, comparison
-- settings) and monitoring (alerts, rules, consumers, reprocessing, external integrations,
-- metrics). Runs at every start: every statement is idempotent.
-- Table = snake_case of the model class, column = snake_case of the field, except the short
-- names of CustomNamingStrategy (rec_state, msg_count, order_num, msg_type, ...). Link tables
-- without a model are named <left>_to_<right>_link.

CREATE TABLE IF NOT EXISTS integration_object (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    title text,
    object_type varchar(64),
    hash text,
    last_sync_date timestamp,
    hcp_object_data_id varchar(36),
    pro_object_data_id varchar(36),
    test_config_id varchar(36),
    rec_config_id varchar(36)
);
CREATE INDEX IF NOT EXISTS integration_object_agent_id_idx ON integration_object (agent_id);

CREATE TABLE IF NOT EXISTS cpi_integration_object_data (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    external_id text,
    technical_name text,
    displayed_name text,
    description text,
    package_name text,
    version text,
    hash text,
    creation_date timestamp,
    created_by text,
    modification_date timestamp,
    modified_by text,
    additional_data text
);

CREATE TABLE IF NOT EXISTS pro_integration_object_data (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    title text,
    header text,
    hash text,
    serialized_sender_module_process_id text,
    logging_configuration_presented_in_model boolean NOT NULL DEFAULT false,
    default_adapter_modules_validation_failed boolean NOT NULL DEFAULT false,
    additional_data text
);

CREATE TABLE IF NOT EXISTS message (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    test_case_id varchar(36),
    rec_request_id varchar(36),
    group_id varchar(36),
    outb_group_id varchar(36),
    order_num text,
    title text,
    object_type varchar(64),
    direction varchar(16),
    stage varchar(64),
    processing_type varchar(64),
    msg_type varchar(64),
    creation_date timestamp,
    created_by text,
    payload_id varchar(36),
    remote_payload_id text,
    message_data_id varchar(36),
    external_id text,
    has_confidential_data boolean NOT NULL DEFAULT false,
    mpl_attachment boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE INDEX IF NOT EXISTS message_test_case_id_idx ON message (test_case_id);
CREATE INDEX IF NOT EXISTS message_rec_request_id_idx ON message (rec_request_id);
CREATE INDEX IF NOT EXISTS message_group_id_idx ON message (group_id);

-- Searchable copy of the position and party fields of a message's (or result's) additional data.
CREATE TABLE IF NOT EXISTS message_data (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    model_step_id text,
    activity text,
    branch_id text,
    split_index integer,
    multicast_index integer,
    garravan_split_index text,
    garravan_multicast_index text,
    child_count integer,
    relates_to_first_mpl boolean,
    from_party text,
    from_component text,
    interface_name text,
    interface_namespace text,
    to_party text,
    to_component text
);

CREATE TABLE IF NOT EXISTS message_run (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    test_run_id varchar(36),
    inbound_msg_id varchar(36),
    message_group_id varchar(36),
    external_message_id text,
    run_status varchar(32),
    error_message text,
    sending_date timestamp,
    additional_data text
);
CREATE INDEX IF NOT EXISTS message_run_test_run_id_idx ON message_run (test_run_id);

CREATE TABLE IF NOT EXISTS message_run_to_test_run_result_link (
    message_run_id varchar(36) NOT NULL,
    test_run_result_id varchar(36) NOT NULL,
    PRIMARY KEY (message_run_id, test_run_result_id)
);
CREATE INDEX IF NOT EXISTS message_run_to_test_run_result_link_result_idx ON message_run_to_test_run_result_link (test_run_result_id);

CREATE TABLE IF NOT EXISTS test_case (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    title text,
    agent_object_id varchar(36),
    landscape_id varchar(36),
    test_case_type varchar(32),
    processing_type varchar(64),
    message text,
    partner text,
    creation_date timestamp,
    created_by text,
    has_confidential_data boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE INDEX IF NOT EXISTS test_case_agent_object_id_idx ON test_case (agent_object_id);

CREATE TABLE IF NOT EXISTS test_object_to_test_case_link (
    test_object_id varchar(36) NOT NULL,
    test_case_id varchar(36) NOT NULL,
    PRIMARY KEY (test_object_id, test_case_id)
);
CREATE INDEX IF NOT EXISTS test_object_to_test_case_link_test_case_idx ON test_object_to_test_case_link (test_case_id);

CREATE TABLE IF NOT EXISTS testing_template_to_test_case_link (
    test_template_id varchar(36) NOT NULL,
    test_case_id varchar(36) NOT NULL,
    PRIMARY KEY (test_template_id, test_case_id)
);
CREATE INDEX IF NOT EXISTS testing_template_to_test_case_link_test_case_idx ON testing_template_to_test_case_link (test_case_id);

CREATE TABLE IF NOT EXISTS test_run (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    test_case_id varchar(36),
    test_template_run_id varchar(36),
    test_object_id varchar(36),
    test_object_title text,
    agent_object_title text,
    test_case_type varchar(32),
    message text,
    partner text,
    status varchar(32),
    run_date timestamp,
    run_by text,
    duration bigint,
    agent_system_id text,
    test_system_id text,
    id_of_agent_to_connect varchar(36),
    system_id_of_agent_to_connect text,
    excel_report_id varchar(36),
    report_type varchar(32),
    has_confidential_data boolean NOT NULL DEFAULT false,
    total_tested_messages_count integer NOT NULL DEFAULT 0,
    not_received_messages_count integer NOT NULL DEFAULT 0,
    unexpected_messages_count integer NOT NULL DEFAULT 0,
    not_received_test_run_result_count integer NOT NULL DEFAULT 0,
    has_message_runs_having_sent_with_error_status boolean NOT NULL DEFAULT false,
    has_message_runs_having_message_failed_status boolean NOT NULL DEFAULT false,
    has_message_runs_with_aggregation boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE INDEX IF NOT EXISTS test_run_test_case_id_idx ON test_run (test_case_id);
CREATE INDEX IF NOT EXISTS test_run_test_template_run_id_idx ON test_run (test_template_run_id);

CREATE TABLE IF NOT EXISTS test_run_result (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    test_run_id varchar(36),
    inbound_msg_id varchar(36),
    expected_msg_id varchar(36),
    group_id varchar(36),
    order_num text,
    stage varchar(64),
    processing_type varchar(64),
    msg_type varchar(64),
    result_status varchar(32),
    receiver_hash text,
    external_id text,
    external_message_id text,
    compare_result_id varchar(36),
    payload_id varchar(36),
    inbound_payload_id varchar(36),
    remote_payload_id text,
    message_data_id varchar(36),
    receiving_date timestamp,
    duration bigint,
    has_confidential_data boolean NOT NULL DEFAULT false,
    mpl_attachment boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE INDEX IF NOT EXISTS test_run_result_test_run_id_idx ON test_run_result (test_run_id);

CREATE TABLE IF NOT EXISTS testing_template (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    title text,
    creation_date timestamp,
    created_by text,
    scheduled boolean NOT NULL DEFAULT false,
    email_notification boolean NOT NULL DEFAULT false,
    use_default_test_systems boolean NOT NULL DEFAULT false,
    testing_template_mapping_configuration text,
    ticket_id varchar(36)
);

CREATE TABLE IF NOT EXISTS testing_template_run (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    test_template_id varchar(36),
    run_date timestamp,
    run_by text,
    test_case_count integer NOT NULL DEFAULT 0,
    total_runs_count integer NOT NULL DEFAULT 0,
    successful_count integer NOT NULL DEFAULT 0,
    errored_count integer NOT NULL DEFAULT 0,
    not_compared_count integer NOT NULL DEFAULT 0,
    unfinished_count integer NOT NULL DEFAULT 0,
    failed_count integer NOT NULL DEFAULT 0,
    timeout_elapsed_count integer NOT NULL DEFAULT 0,
    result_notification_delay integer NOT NULL DEFAULT 0,
    result_status varchar(32),
    report_type varchar(32),
    mapping_configuration_id varchar(36)
);
CREATE INDEX IF NOT EXISTS testing_template_run_test_template_id_idx ON testing_template_run (test_template_id);

CREATE TABLE IF NOT EXISTS recording_request (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_object_id varchar(36),
    test_run_id varchar(36),
    test_template_id varchar(36),
    rec_state varchar(32),
    msg_count integer NOT NULL DEFAULT 0,
    received_inbound_count integer NOT NULL DEFAULT 0,
    creation_date timestamp,
    created_by text,
    has_confidential_data boolean NOT NULL DEFAULT false,
    dual_stack_object boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE INDEX IF NOT EXISTS recording_request_agent_object_id_idx ON recording_request (agent_object_id);
CREATE INDEX IF NOT EXISTS recording_request_test_run_id_idx ON recording_request (test_run_id);

CREATE TABLE IF NOT EXISTS comparison_settings (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    comparison_settings_data_id varchar(36),
    message text,
    partner text,
    test_case_id varchar(36),
    integration_object_id varchar(36)
);
CREATE INDEX IF NOT EXISTS comparison_settings_data_id_idx ON comparison_settings (comparison_settings_data_id);

CREATE TABLE IF NOT EXISTS comparison_settings_data (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    title text,
    platform varchar(32),
    creation_date timestamp,
    additional_data text
);

CREATE TABLE IF NOT EXISTS alert (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    consumer_id varchar(36),
    rule_id varchar(36),
    agent_system_id text,
    alert_type varchar(32),
    status varchar(16),
    notifications_status varchar(64),
    alert_time timestamp,
    group_id varchar(36),
    error_hash text,
    additional_data text
);
CREATE INDEX IF NOT EXISTS alert_rule_id_idx ON alert (rule_id);
CREATE INDEX IF NOT EXISTS alert_consumer_id_idx ON alert (consumer_id);

-- Attachments are blob store entries.
CREATE TABLE IF NOT EXISTS alert_to_attachment_link (
    alert_id varchar(36) NOT NULL,
    attachment_id varchar(36) NOT NULL,
    PRIMARY KEY (alert_id, attachment_id)
);
CREATE INDEX IF NOT EXISTS alert_to_attachment_link_attachment_idx ON alert_to_attachment_link (attachment_id);

CREATE TABLE IF NOT EXISTS cpi_alert_metadata (
    id varchar(36) PRIMARY KEY,
    alert_id varchar(36),
    error_message text,
    simplified_error_message text,
    error_hash text,
    integration_flow_name text,
    integration_flow_displayed_name text,
    integration_flow_version text,
    integration_package_name text,
    integration_package_displayed_name text,
    related_integration_object_id varchar(36),
    message_id text,
    last_error_model_step_id text,
    status text,
    custom_status text,
    log_level text,
    log_start timestamp,
    log_end timestamp,
    application_message_id text,
    application_message_type text,
    sender text,
    receiver text,
    alternate_web_link text,
    restartable boolean NOT NULL DEFAULT false,
    restart_payload_attachment_id varchar(36),
    first_logged_payload_attachment_id varchar(36)
);
CREATE INDEX IF NOT EXISTS cpi_alert_metadata_alert_id_idx ON cpi_alert_metadata (alert_id);

CREATE TABLE IF NOT EXISTS cpi_custom_header (
    id varchar(36) PRIMARY KEY,
    cpi_alert_metadata_id varchar(36),
    name text,
    val text
);
CREATE INDEX IF NOT EXISTS cpi_custom_header_metadata_id_idx ON cpi_custom_header (cpi_alert_metadata_id);

CREATE TABLE IF NOT EXISTS pro_alert_metadata (
    id varchar(36) PRIMARY KEY,
    alert_id varchar(36),
    pi_rule_id text,
    error_category text,
    error_code text,
    error_label text,
    error_message text,
    simplified_error_message text,
    error_hash text,
    scenario_id text,
    channel_party text,
    channel_service text,
    channel_name text,
    adapter_type text,
    adapter_namespace text,
    related_integration_object_type text,
    related_integration_object_name text,
    related_integration_object_id varchar(36),
    message_id text,
    reference_id text,
    parent_id text,
    message_key text,
    direction text,
    quality_of_service text,
    start_time timestamp,
    status text,
    monitoring_url text,
    times_failed integer NOT NULL DEFAULT 0,
    from_party text,
    from_service text,
    interface_name text,
    interface_namespace text,
    to_party text,
    to_service text,
    restartable boolean NOT NULL DEFAULT false,
    cancelable boolean NOT NULL DEFAULT false,
    payload_attachment_id varchar(36)
);
CREATE INDEX IF NOT EXISTS pro_alert_metadata_alert_id_idx ON pro_alert_metadata (alert_id);

CREATE TABLE IF NOT EXISTS api_management_alert_metadata (
    id varchar(36) PRIMARY KEY,
    alert_id varchar(36),
    message_id text,
    current_system_time timestamp,
    client_rec_start_time timestamp,
    time_passed_after_start integer NOT NULL DEFAULT 0,
    message_query_string text,
    request_uri text,
    api_proxy_name text,
    api_proxy_revision text,
    tr_object_group_id varchar(36),
    fault_name text,
    error_content text,
    error_message text,
    simplified_error_message text,
    error_status_code integer NOT NULL DEFAULT 0,
    error_hash text
);
CREATE INDEX IF NOT EXISTS api_management_alert_metadata_alert_id_idx ON api_management_alert_metadata (alert_id);

CREATE TABLE IF NOT EXISTS consumer (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    name text,
    description text,
    active boolean NOT NULL DEFAULT false,
    creation_date timestamp,
    created_by text
);

CREATE TABLE IF NOT EXISTS rule (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    consumer_id varchar(36),
    subject text,
    message text,
    xpath text,
    step_num integer NOT NULL DEFAULT 0,
    criticality integer NOT NULL DEFAULT 0,
    test_xml text,
    initial_status varchar(16),
    mute_similar_notifications_period integer NOT NULL DEFAULT 0,
    dont_send_notif_automatically boolean NOT NULL DEFAULT false,
    dont_send_notif_for_retry_mes boolean NOT NULL DEFAULT false,
    period_after_retry_mes_handled integer NOT NULL DEFAULT 0,
    creation_date timestamp,
    created_by text,
    additional_data text
);

CREATE TABLE IF NOT EXISTS rule_to_external_integration_link (
    rule_id varchar(36) NOT NULL,
    external_integration_id varchar(36) NOT NULL,
    PRIMARY KEY (rule_id, external_integration_id)
);

CREATE TABLE IF NOT EXISTS reprocess (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    msg_id text,
    retries integer NOT NULL DEFAULT 0,
    max_reprocess_retries integer NOT NULL DEFAULT 0,
    additional_data text
);

CREATE TABLE IF NOT EXISTS external_integration (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name text,
    integration_type varchar(32),
    creation_date timestamp,
    created_by text,
    modification_date timestamp,
    modified_by text,
    additional_data text
);

CREATE TABLE IF NOT EXISTS metric_spec (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    metric_type varchar(32)
);

CREATE TABLE IF NOT EXISTS metric (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    metric_spec_id varchar(36),
    collected_at timestamp,
    metric_value double precision NOT NULL DEFAULT 0,
    node_name varchar(255)
);
CREATE INDEX IF NOT EXISTS metric_organization_id_collected_at_idx ON metric (organization_id, collected_at);

-- Send message requests of the testing tool (SendMessageRequest): a message to send to an
-- endpoint of an integration object, or a template (template = true) that new requests copy.
-- Request and response payloads are blob_store_entry rows.
CREATE TABLE IF NOT EXISTS send_message_request (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    integration_object_id varchar(36),
    integration_object_name text,
    collection varchar(255),
    name varchar(1000),
    url text,
    adapter_type varchar(50),
    template boolean NOT NULL DEFAULT false,
    request_payload_id varchar(36),
    response_payload_id varchar(36),
    creation_date timestamp,
    created_by varchar(255),
    additional_data text
);
CREATE INDEX IF NOT EXISTS send_message_request_organization_id_idx ON send_message_request (organization_id);
