-- Certificates, integration object monitors and their messages, message monitor filters and the
-- script test cases of the Groovy IDE. Runs at every start: every statement is idempotent.
-- Table = snake_case of the model class, column = snake_case of the field. Ids are set by the
-- Java code (UUID) before insert.

CREATE TABLE IF NOT EXISTS certificate (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name text NOT NULL,
    description text,
    certificate text NOT NULL,
    creation_date timestamp
);
CREATE INDEX IF NOT EXISTS certificate_organization_id_idx ON certificate (organization_id);

CREATE TABLE IF NOT EXISTS integration_object_monitor (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    integration_object_id varchar(36) NOT NULL,
    active boolean NOT NULL DEFAULT false,
    creation_date timestamp,
    last_collection_date timestamp
);
CREATE INDEX IF NOT EXISTS integration_object_monitor_agent_id_idx ON integration_object_monitor (agent_id);

CREATE TABLE IF NOT EXISTS monitored_message (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    agent_id varchar(36),
    integration_object_monitor_id varchar(36),
    message_id text,
    status varchar(64),
    start_time timestamp,
    end_time timestamp,
    payload_id varchar(36)
);
CREATE INDEX IF NOT EXISTS monitored_message_monitor_id_idx ON monitored_message (integration_object_monitor_id);

CREATE TABLE IF NOT EXISTS message_monitor_filter (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36),
    name text,
    agent_id varchar(36),
    runtime_location_id text
);

CREATE TABLE IF NOT EXISTS script_test_case (
    id varchar(36) PRIMARY KEY,
    organization_id varchar(36) NOT NULL,
    name text NOT NULL,
    tracked_object_group_id varchar(36) NOT NULL,
    script_testing_request text,
    expected_result text,
    creation_date timestamp,
    created_by text
);
CREATE INDEX IF NOT EXISTS script_test_case_group_id_idx ON script_test_case (tracked_object_group_id);
