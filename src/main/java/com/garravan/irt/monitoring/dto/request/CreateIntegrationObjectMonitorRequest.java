/*
 * Request to create a monitor for an integration object on an agent; active is true unless the
 * field is set.
 */
package com.garravan.irt.monitoring.dto.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class CreateIntegrationObjectMonitorRequest {
    private String agentId;
    private String integrationObjectId;
    private boolean active = true;
}
