/*
 * Request to switch the monitor with the given id on or off; as a primitive, active is false when
 * it is not set.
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
public class UpdateIntegrationObjectMonitorRequest {
    private String id;
    private boolean active;
}
