/*
 * Identifies the target by alert id together with an agent id; both are plain Strings.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Resend or cancel of the PI message behind an alert.
 */
@Getter
@Setter
@ToString
public class PiMessageOperationRequest {

    private String alertId;
    private String agentId;
}
