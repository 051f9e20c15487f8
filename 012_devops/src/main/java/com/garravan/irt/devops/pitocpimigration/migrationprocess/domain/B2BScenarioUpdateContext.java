/*
 * Immutable set of inputs for updating one B2B scenario. Lombok generates a builder to assemble it
 * and getters to read it, so values are fixed once built.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;

import lombok.Builder;
import lombok.Getter;

import org.json.JSONObject;

/**
 * Any field left unset on the builder stays null, so readers must allow for absent pre- or
 * post-flow values.
 */
@Builder
@Getter
public class B2BScenarioUpdateContext {

    private final JSONObject b2bScenariosJsonObject;
    private final CreateAgreementRequest createAgreementRequest;
    private final String agreementId;
    private final String b2bScenarioName;
    private final String iflowProcessDirectUrl;
    private final String iflowLink;
    private final String preIflowProcessDirectUrl;
    private final String preIflowLink;
    private final String postIflowProcessDirectUrl;
    private final String postIflowLink;
    private final TrackedObject replacingMagTrackedObject;

}
