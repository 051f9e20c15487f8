/*
 * Onboarding steps: an agent created, a CPI agent test passed, an Event Mesh integration object
 * created.
 */
package com.garravan.irt.common.model.organizationprogress;

public enum OrganizationProgressEventType {
    AGENT_CREATED,
    CPI_AGENT_TEST_SUCCESSFUL,
    EVENT_MESH_INT_OBJECT_CREATED
}
