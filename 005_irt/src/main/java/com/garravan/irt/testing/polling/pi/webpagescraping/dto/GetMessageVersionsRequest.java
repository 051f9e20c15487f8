/*
 * Mutable request holder for an agent id and a message key.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetMessageVersionsRequest {
    private String agentId;

    private String messageKey;
}
