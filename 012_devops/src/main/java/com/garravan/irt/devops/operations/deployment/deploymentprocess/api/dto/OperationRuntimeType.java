/*
 * Lists the two runtime kinds an operation can target: cloud integration and edge.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto;

public enum OperationRuntimeType {
    CLOUD_INTEGRATION, EDGE
}
