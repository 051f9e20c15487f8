/*
 * Mutable request holder for a test run result id, an agent id and an afd id.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetAdapterFrameworkDataListRequest {

    private String testRunResultId;

    private String agentId;

    private String afdId;

}
