package com.garravan.irt.common.model.organizationprogress;

public enum OrganizationProgressEventType {
    CPI_AGENT_TEST_SUCCESSFUL,
    EVENT_MESH_INT_OBJECT_CREATED
}
