/*
 * Holds the state of one agreement action run: the request that started it, a stage that can be
 * changed through its setter, and the request context passed along with it. It extends the common
 * progress result with a process id and organization id, and derives a readable title from the
 * requested action.
 */
package com.garravan.irt.service.agreement.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@ToString(callSuper = true)
public class AgreementActionProcessContext extends AbstractProgressResult {

    @Getter
    @Setter
    private AgreementActionProcessStage stage;

    @Getter
    private final AgreementActionProcessRequest request;

    /**
     * Being transient and ignored by Jackson keeps the request context out of both Java
     * serialization and JSON output.
     */
    @Getter
    @JsonIgnore
    private final transient RequestContext requestContext;


    public AgreementActionProcessContext(String processId,
                                              String organizationId,
                                              AgreementActionProcessStage stage,
                                              RequestContext requestContext,
                                              AgreementActionProcessRequest request) {
        super(processId, organizationId);
        this.stage = stage;
        this.requestContext = requestContext;
        this.request = request;
    }

    public String getProcessTitle() {
        // A null action throws NullPointerException here.
        return switch (request.getAgreementAction()) {
            case ACTIVATE -> "Agreement activation process";
            case DEACTIVATE -> "Agreement deactivation process";
            case UPDATE -> "Agreement update process";
            case DELETE -> "Agreement delete process";
        };
    }
}
