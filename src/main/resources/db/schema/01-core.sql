-- Core tables: organizations, users and sessions, agents, tracked objects, tags, blob store,
-- landscapes, tickets, transports, migration items, iFlow documentation and AI chat sessions.
-- Runs at every start (spring.sql.init.mode=always), so every statement is idempotent.
-- Table name = snake_case of the model class, column = snake_case of the field, except the short
-- names of CustomNamingStrategy (value -> val, password -> passwd, state -> rec_state, ...).

-- Organizations and users ------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS organization (
    id varchar(36) PRIMARY KEY,
    name varchar(255),
    active boolean NOT NULL DEFAULT true
);

CREATE TABLE IF NOT EXISTS user_role (
    id varchar(36) PRIMARY KEY,
    name varchar(100) NOT NULL UNIQUE
);

-- One row per UserRole constant (the name is what users hold and authorities are built from).
INSERT INTO user_role (id, name) VALUES
    ('IRTSuperUser', 'IRTSuperUser'),
    ('IRTAdmin', 'IRTAdmin'),
    ('IRTUserManager', 'IRTUserManager'),
    ('IRTManager', 'IRTManager'),
    ('IRTOperator', 'IRTOperator'),
    ('IRTConfigurator', 'IRTConfigurator'),
    ('IRTDevOpsManager', 'IRTDevOpsManager'),
    ('IRTDevOpsOperator', 'IRTDevOpsOperator'),
    ('IRTDevOpsConfigurator', 'IRTDevOpsConfigurator'),
    ('IRTSupportToolManager', 'IRTSupportToolManager'),
    ('IRTSupportToolOperator', 'IRTSupportToolOperator'),
    ('IRTApplicationManager', 'IRTApplicationManager'),
    ('IRTAgentManager', 'IRTAgentManager'),
    ('IRTLandscapeManager', 'IRTLandscapeManager'),
    ('IRTSensitivePayloadViewer', 'IRTSensitivePayloadViewer'),
    ('IRTOAuthClientsManager', 'IRTOAuthClientsManager'),
    ('IRTMcpReader', 'IRTMcpReader')
ON CONFLICT DO NOTHING;

-- "user" is reserved in PostgreSQL; InitialAdminInitializer counts rows of irt_user.
CREATE TABLE IF NOT EXISTS irt_user (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name varchar(255),
    email varchar(255) NOT NULL,
    passwd varchar(255),
    active boolean NOT NULL DEFAULT true,
    pwd_change_required boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE UNIQUE INDEX IF NOT EXISTS irt_user_email_idx ON irt_user (email);
CREATE INDEX IF NOT EXISTS irt_user_organization_id_idx ON irt_user (organization_id);

CREATE TABLE IF NOT EXISTS user_to_user_role_link (
    user_id varchar(36) NOT NULL,
    user_role_id varchar(36) NOT NULL,
    PRIMARY KEY (user_id, user_role_id)
);

CREATE TABLE IF NOT EXISTS user_to_message_monitor_filter_role_link (
    user_id varchar(36) NOT NULL,
    message_monitor_filter_role_id varchar(255) NOT NULL,
    PRIMARY KEY (user_id, message_monitor_filter_role_id)
);

-- Sessions of AccessTokensRepository (JdbcTemplate): session_id is the digest of the token.
CREATE TABLE IF NOT EXISTS access_token (
    session_id varchar(255) PRIMARY KEY,
    user_session bytea,
    created_at timestamp,
    updated_at timestamp,
    refresh_token varchar(255),
    digest varchar(255),
    account_type varchar(50),
    username varchar(255)
);

CREATE TABLE IF NOT EXISTS irt_oauth_client (
    id varchar(255) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    client_name varchar(255)
);
CREATE INDEX IF NOT EXISTS irt_oauth_client_organization_id_idx ON irt_oauth_client (organization_id);

CREATE TABLE IF NOT EXISTS oauth_client_details (
    client_id varchar(255) PRIMARY KEY,
    client_secret varchar(255),
    authorities text
);

CREATE TABLE IF NOT EXISTS property (
    organization_id varchar(36) NOT NULL,
    key varchar(255) NOT NULL,
    val text,
    PRIMARY KEY (organization_id, key)
);

CREATE TABLE IF NOT EXISTS audit_entry (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    event_name varchar(100),
    event_type varchar(100),
    event_level varchar(50),
    user_name varchar(255),
    creation_date timestamp,
    message_header text,
    message text
);
CREATE INDEX IF NOT EXISTS audit_entry_organization_id_idx ON audit_entry (organization_id, creation_date);

CREATE TABLE IF NOT EXISTS entity_to_audit_entry_link (
    audit_entry_id varchar(36) NOT NULL,
    entity_id varchar(255),
    entity_type varchar(100),
    entity_name varchar(1000)
);
CREATE INDEX IF NOT EXISTS entity_to_audit_entry_link_audit_entry_id_idx ON entity_to_audit_entry_link (audit_entry_id);

-- Agents -----------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS agent (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    system_id varchar(255),
    platform varchar(50),
    protocol varchar(20),
    host varchar(255),
    port integer NOT NULL DEFAULT 0,
    username varchar(255),
    passwd text,
    secured_test_system boolean NOT NULL DEFAULT false,
    has_confidential_data boolean NOT NULL DEFAULT false,
    sap_passport_certificate_id varchar(36),
    additional_data text
);
CREATE INDEX IF NOT EXISTS agent_organization_id_idx ON agent (organization_id, system_id);

-- Blob store -------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS blob_store_entry (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    entry_type varchar(100),
    payload bytea,
    compressed boolean NOT NULL DEFAULT false,
    creation_date timestamp,
    created_by varchar(255),
    additional_data text
);

CREATE TABLE IF NOT EXISTS external_configuration_store_entry (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    entry_type varchar(100),
    payload bytea,
    payload_size bigint NOT NULL DEFAULT 0,
    creation_date timestamp,
    created_by varchar(255)
);

-- Tracked objects --------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS tracked_object (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    name varchar(1000),
    displayed_name varchar(1000),
    object_type varchar(100),
    registry_type varchar(100),
    version varchar(255),
    revision integer NOT NULL DEFAULT 0,
    group_id varchar(36),
    external_id varchar(1000),
    external_version_id varchar(1000),
    correlation_external_id varchar(1000),
    correlation_external_version_id varchar(1000),
    swc_id varchar(1000),
    swc_name varchar(1000),
    creation_date timestamp,
    last_change_date timestamp,
    change_by varchar(255),
    deleted boolean NOT NULL DEFAULT false,
    previous_version_id varchar(36),
    next_version_id varchar(36),
    payload_id varchar(36),
    additional_data text
);
CREATE INDEX IF NOT EXISTS tracked_object_agent_id_idx ON tracked_object (agent_id, object_type, name);
CREATE INDEX IF NOT EXISTS tracked_object_group_id_idx ON tracked_object (group_id);
CREATE INDEX IF NOT EXISTS tracked_object_organization_id_idx ON tracked_object (organization_id);
CREATE INDEX IF NOT EXISTS tracked_object_payload_id_idx ON tracked_object (payload_id);

CREATE TABLE IF NOT EXISTS tracked_object_to_tracked_object_link (
    parent_object_id varchar(36) NOT NULL,
    child_object_id varchar(36) NOT NULL,
    PRIMARY KEY (parent_object_id, child_object_id)
);
CREATE INDEX IF NOT EXISTS tracked_object_to_tracked_object_link_child_idx ON tracked_object_to_tracked_object_link (child_object_id);

CREATE TABLE IF NOT EXISTS tracked_object_unique_key (
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36) NOT NULL,
    object_type varchar(100) NOT NULL,
    name varchar(1000) NOT NULL,
    group_id varchar(36),
    PRIMARY KEY (organization_id, agent_id, object_type, name)
);
CREATE INDEX IF NOT EXISTS tracked_object_unique_key_group_id_idx ON tracked_object_unique_key (group_id);

CREATE TABLE IF NOT EXISTS tracked_object_payload (
    id varchar(36) PRIMARY KEY,
    tracked_object_id varchar(36) NOT NULL,
    payload_type varchar(100),
    payload_id varchar(36)
);
CREATE INDEX IF NOT EXISTS tracked_object_payload_tracked_object_id_idx ON tracked_object_payload (tracked_object_id, payload_type);

CREATE TABLE IF NOT EXISTS tracked_object_name_mapping (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    landscape_item_id varchar(36),
    source_landscape_item_id varchar(36),
    global_mapping_correlation_id varchar(36),
    tracked_object_type varchar(100),
    tracked_object_name varchar(1000),
    tracked_object_group_id varchar(36),
    related_object_deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX IF NOT EXISTS tracked_object_name_mapping_item_idx ON tracked_object_name_mapping (landscape_item_id, tracked_object_type, tracked_object_name);

CREATE TABLE IF NOT EXISTS security_content_credential (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    agent_id varchar(36),
    name varchar(1000),
    tracked_object_id varchar(36),
    object_type varchar(100),
    credential text
);
CREATE INDEX IF NOT EXISTS security_content_credential_tracked_object_id_idx ON security_content_credential (tracked_object_id);

CREATE TABLE IF NOT EXISTS cpi_endpoint (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    tracked_object_group_id varchar(36),
    direction varchar(20),
    type varchar(255),
    val text
);
CREATE INDEX IF NOT EXISTS cpi_endpoint_group_id_idx ON cpi_endpoint (tracked_object_group_id);

-- Tags -------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS tag (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name varchar(1000),
    description text,
    technical boolean NOT NULL DEFAULT false
);
CREATE INDEX IF NOT EXISTS tag_organization_id_idx ON tag (organization_id, name);

CREATE TABLE IF NOT EXISTS tag_to_tracked_object_group_link (
    tag_id varchar(36) NOT NULL,
    group_id varchar(36) NOT NULL,
    PRIMARY KEY (tag_id, group_id)
);
CREATE INDEX IF NOT EXISTS tag_to_tracked_object_group_link_group_id_idx ON tag_to_tracked_object_group_link (group_id);

CREATE TABLE IF NOT EXISTS tagging_rule (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name varchar(1000),
    tag_id varchar(36),
    object_type varchar(100),
    evaluator_type varchar(100),
    condition text,
    apply_condition_to_internal_payload boolean NOT NULL DEFAULT false,
    outdated boolean NOT NULL DEFAULT false,
    creation_date timestamp,
    created_by varchar(255),
    additional_data text
);
CREATE INDEX IF NOT EXISTS tagging_rule_organization_id_idx ON tagging_rule (organization_id);

CREATE TABLE IF NOT EXISTS tagging_rule_to_agent_link (
    tagging_rule_id varchar(36) NOT NULL,
    agent_id varchar(36) NOT NULL,
    PRIMARY KEY (tagging_rule_id, agent_id)
);

-- Object versions the application itself produced on a remote system (ObjectVersionChangedByGarravan).
CREATE TABLE IF NOT EXISTS object_version_changed_by_garravan (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    change_type varchar(50),
    object_type varchar(100),
    object_name varchar(1000),
    last_change_date timestamp,
    user_technical_id varchar(255)
);
CREATE INDEX IF NOT EXISTS object_version_changed_by_garravan_object_idx ON object_version_changed_by_garravan (agent_id, object_type, object_name);

CREATE TABLE IF NOT EXISTS naming_convention_rules (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    agent_id varchar(36) NOT NULL,
    rules_csv text,
    updated_at timestamp,
    updated_by varchar(255)
);
CREATE INDEX IF NOT EXISTS naming_convention_rules_agent_id_idx ON naming_convention_rules (agent_id);

-- Landscapes, releases, tickets ------------------------------------------------------------

CREATE TABLE IF NOT EXISTS landscape (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name varchar(255),
    platform varchar(50),
    composite_landscape_id varchar(36),
    transport_workflow varchar(50),
    order_number integer NOT NULL DEFAULT 1,
    require_transport_approval boolean NOT NULL DEFAULT false,
    integrated_transport_mgmt boolean NOT NULL DEFAULT false,
    archived boolean NOT NULL DEFAULT false,
    enable_replication boolean NOT NULL DEFAULT false,
    idempotent_landscape boolean NOT NULL DEFAULT false,
    archived_date timestamp,
    fetch_external_tickets_send_message_request_id varchar(36),
    additional_data text
);
CREATE INDEX IF NOT EXISTS landscape_organization_id_idx ON landscape (organization_id);

-- source_tracked_object is LandscapeItem.source (CustomNamingStrategy: source).
CREATE TABLE IF NOT EXISTS landscape_item (
    id varchar(36) PRIMARY KEY,
    landscape_id varchar(36) NOT NULL,
    agent_id varchar(36),
    landscape_item_definition varchar(255),
    system_description text,
    tag_id varchar(36),
    source_tracked_object boolean NOT NULL DEFAULT false,
    virtual boolean NOT NULL DEFAULT false,
    require_approval boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE INDEX IF NOT EXISTS landscape_item_landscape_id_idx ON landscape_item (landscape_id);
CREATE INDEX IF NOT EXISTS landscape_item_agent_id_idx ON landscape_item (agent_id);

-- Successor/predecessor links between binary landscapes.
CREATE TABLE IF NOT EXISTS binary_landscape_link (
    predecessor_landscape_id varchar(36) NOT NULL,
    successor_landscape_id varchar(36) NOT NULL,
    PRIMARY KEY (predecessor_landscape_id, successor_landscape_id)
);
CREATE INDEX IF NOT EXISTS binary_landscape_link_successor_idx ON binary_landscape_link (successor_landscape_id);

CREATE TABLE IF NOT EXISTS release (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name varchar(255),
    default_main_landscape_id varchar(36)
);

CREATE TABLE IF NOT EXISTS ticket (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    technical_ticket_id varchar(255),
    name varchar(1000),
    ticket_type varchar(50),
    status varchar(50),
    external_ticket_id varchar(255),
    external_ticket_link text,
    description_log text,
    assignee_email varchar(255),
    main_landscape_id varchar(36),
    target_landscape_id varchar(36),
    migration_landscape_id varchar(36),
    inbound_message text,
    created_by varchar(255),
    additional_data text
);
CREATE INDEX IF NOT EXISTS ticket_organization_id_idx ON ticket (organization_id);

CREATE TABLE IF NOT EXISTS ticket_to_alert_link (
    ticket_id varchar(36) NOT NULL,
    alert_id varchar(36) NOT NULL,
    PRIMARY KEY (ticket_id, alert_id)
);

CREATE TABLE IF NOT EXISTS ticket_to_tracked_object_link (
    ticket_id varchar(36) NOT NULL,
    tracked_object_id varchar(36) NOT NULL,
    PRIMARY KEY (ticket_id, tracked_object_id)
);

CREATE TABLE IF NOT EXISTS ticket_to_test_case_link (
    ticket_id varchar(36) NOT NULL,
    test_case_id varchar(36) NOT NULL,
    PRIMARY KEY (ticket_id, test_case_id)
);

CREATE TABLE IF NOT EXISTS release_to_ticket_link (
    release_id varchar(36) NOT NULL,
    ticket_id varchar(36) NOT NULL,
    PRIMARY KEY (release_id, ticket_id)
);

-- Transports -------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS transport (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    technical_transport_id varchar(255),
    name varchar(1000),
    description text,
    landscape_id varchar(36),
    status varchar(50),
    transport_type varchar(50),
    group_id varchar(36),
    batch_id varchar(36),
    external_id varchar(255),
    created_by varchar(255),
    creation_date timestamp,
    assigned_reviewer varchar(255),
    valid boolean,
    active boolean NOT NULL DEFAULT false,
    additional_data text
);
CREATE INDEX IF NOT EXISTS transport_organization_id_idx ON transport (organization_id, technical_transport_id);
CREATE INDEX IF NOT EXISTS transport_landscape_id_idx ON transport (landscape_id);
CREATE INDEX IF NOT EXISTS transport_group_id_idx ON transport (group_id);

CREATE TABLE IF NOT EXISTS transport_item (
    id varchar(36) PRIMARY KEY,
    transport_id varchar(36) NOT NULL,
    landscape_item_id varchar(36),
    tracked_object_id varchar(36),
    source_transport_item_id varchar(36),
    prev_transport_item_id varchar(36),
    status varchar(50),
    error_message text,
    additional_data text
);
CREATE INDEX IF NOT EXISTS transport_item_transport_id_idx ON transport_item (transport_id);
CREATE INDEX IF NOT EXISTS transport_item_tracked_object_id_idx ON transport_item (tracked_object_id);
CREATE INDEX IF NOT EXISTS transport_item_source_idx ON transport_item (source_transport_item_id);

CREATE TABLE IF NOT EXISTS transport_to_ticket_link (
    transport_id varchar(36) NOT NULL,
    ticket_id varchar(36) NOT NULL,
    PRIMARY KEY (transport_id, ticket_id)
);
CREATE INDEX IF NOT EXISTS transport_to_ticket_link_ticket_id_idx ON transport_to_ticket_link (ticket_id);

-- Root CTS transport to its child (not root) CTS transports.
CREATE TABLE IF NOT EXISTS cts_transport_link (
    cts_root_transport_id varchar(36) NOT NULL,
    cts_child_transport_id varchar(36) NOT NULL,
    PRIMARY KEY (cts_root_transport_id, cts_child_transport_id)
);
CREATE INDEX IF NOT EXISTS cts_transport_link_child_idx ON cts_transport_link (cts_child_transport_id);

CREATE TABLE IF NOT EXISTS transport_configuration (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    landscape_id varchar(36),
    tracked_object_id varchar(36),
    tracked_object_group_id varchar(36),
    transport_denied boolean NOT NULL DEFAULT false,
    creation_date timestamp,
    created_by varchar(255),
    data text
);
CREATE INDEX IF NOT EXISTS transport_configuration_landscape_idx ON transport_configuration (landscape_id, tracked_object_group_id);

-- PI to CPI migration, B2B ------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS migration_template (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    name varchar(255),
    xslt_payload bytea,
    cloud_connector_availability varchar(50)
);

CREATE TABLE IF NOT EXISTS b2b_migration_item (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    operation_mapping_group_id varchar(36),
    cpi_agent_id varchar(36),
    creation_date timestamp,
    created_by varchar(255),
    additional_data text
);

CREATE TABLE IF NOT EXISTS b2b_scenario_object_data (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    cpi_integration_object_data_id varchar(36),
    direction varchar(20),
    sender_adapter_type varchar(255),
    sender_document_standard varchar(255),
    sender_message_type varchar(255),
    sender_message_version varchar(255),
    initiator_sender_id varchar(255),
    initiator_sender_qualifier varchar(255),
    initiator_receiver_id varchar(255),
    initiator_receiver_qualifier varchar(255)
);
CREATE INDEX IF NOT EXISTS b2b_scenario_object_data_cpi_idx ON b2b_scenario_object_data (cpi_integration_object_data_id);

CREATE TABLE IF NOT EXISTS b2b_scenario_preset (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    preset_name varchar(255),
    preset_type varchar(50),
    organization_default_enabled boolean NOT NULL DEFAULT false,
    columns_payload text
);

-- AI: iFlow content batches, documentation, embeddings, chat sessions ----------------------------

CREATE TABLE IF NOT EXISTS iflow_content_batch (
    id varchar(36) PRIMARY KEY,
    openai_batch_id varchar(255),
    openai_input_file_id varchar(255),
    openai_output_file_id varchar(255),
    openai_error_file_id varchar(255),
    agent_id varchar(36),
    organization_id varchar(36),
    batch_type varchar(50),
    status varchar(50),
    error_message text,
    created_at timestamp,
    updated_at timestamp
);
CREATE INDEX IF NOT EXISTS iflow_content_batch_agent_idx ON iflow_content_batch (agent_id, organization_id, status);

CREATE TABLE IF NOT EXISTS iflow_documentation (
    id varchar(36) PRIMARY KEY,
    tracked_object_id varchar(36) NOT NULL,
    agent_id varchar(36),
    organization_id varchar(36),
    content_hash varchar(255),
    payload_id varchar(36),
    model_name varchar(255),
    documentation_text text,
    status varchar(50),
    error_generation_msg text,
    batch_id varchar(36),
    created_at timestamp,
    last_updated_at timestamp
);
CREATE INDEX IF NOT EXISTS iflow_documentation_tracked_object_idx ON iflow_documentation (tracked_object_id);
CREATE INDEX IF NOT EXISTS iflow_documentation_agent_idx ON iflow_documentation (agent_id, organization_id, status);
CREATE INDEX IF NOT EXISTS iflow_documentation_batch_idx ON iflow_documentation (batch_id);

-- Needs the pgvector type: created only where the extension is installed (the database set-up
-- creates it as superuser); IflowDocumentationEmbeddingDao.isEmbeddingAvailable() checks both.
DO '
BEGIN
    IF EXISTS (SELECT 1 FROM pg_extension WHERE extname = ''vector'') THEN
        CREATE TABLE IF NOT EXISTS iflow_documentation_embedding (
            id varchar(36) PRIMARY KEY,
            organization_id varchar(36),
            agent_id varchar(36),
            documentation_id varchar(36) NOT NULL,
            vector_values vector,
            model varchar(255),
            created_at timestamp,
            updated_at timestamp,
            batch_id varchar(36),
            status varchar(50),
            error_message text
        );
        CREATE INDEX IF NOT EXISTS iflow_documentation_embedding_doc_idx ON iflow_documentation_embedding (documentation_id);
        CREATE INDEX IF NOT EXISTS iflow_documentation_embedding_batch_idx ON iflow_documentation_embedding (batch_id);
    END IF;
END
';

CREATE TABLE IF NOT EXISTS ai_chat_session (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    username varchar(255),
    last_response_id varchar(255),
    created_at timestamp,
    updated_at timestamp
);
CREATE INDEX IF NOT EXISTS ai_chat_session_updated_idx ON ai_chat_session (organization_id, updated_at);
