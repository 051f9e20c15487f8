/*
 * Holds three strings for a B2B scenario update. The constructor sets them all, Lombok adds
 * getters and toString, and there are no setters, so values stay as constructed.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class B2BScenarioUpdateRequest {
    private String agreementId;
    private String b2BScenarioDetailsId;
    private String b2bScenarioPayload;

    public B2BScenarioUpdateRequest(String agreementId, String b2BScenarioDetailsId, String b2bScenarioPayload) {
        this.agreementId = agreementId;
        this.b2BScenarioDetailsId = b2BScenarioDetailsId;
        this.b2bScenarioPayload = b2bScenarioPayload;
    }
}
