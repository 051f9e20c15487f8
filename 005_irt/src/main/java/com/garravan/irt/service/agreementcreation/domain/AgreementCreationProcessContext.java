package com.garravan.irt.service.agreementcreation.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Context of one agreement-creation process instance.
 *
 * <p>Tracks the current stage, the original request, the created agreement id and the copied iFlows.
 * The {@link RequestContext} is excluded from JSON serialization.</p>
 */
@Getter
@Setter
@ToString(callSuper = true)
@Slf4j
public class AgreementCreationProcessContext extends AbstractProgressResult {

    /**
     * Stage is the only mutable progress field here. The request and request context stay fixed
     * for the life of the process.
     */
    private AgreementCreationProcessStage stage;
    private final AgreementCreationProcessRequest request;

    /** Id of the created agreement. */
    private String agreementId;

    /**
     * Final references; the contents change in place.
     */
    private final List<String> copiedIFlowTechnicalNames = new ArrayList<>();
    private final Set<String> copiedIFlowPackageTechnicalNames = new LinkedHashSet<>();

    /**
     * Excluded from JSON by JsonIgnore and from Java serialization by transient. Code reading a
     * restored context must not assume it is set.
     */
    @JsonIgnore
    private final transient RequestContext requestContext;

    public AgreementCreationProcessContext(String processId,
                                           String organizationId,
                                           AgreementCreationProcessStage stage,
                                           RequestContext requestContext,
                                           AgreementCreationProcessRequest request) {
        super(processId, organizationId);
        this.stage = stage;
        this.requestContext = requestContext;
        this.request = request;
    }

    /**
     * Records a copied iFlow together with its package. Package technical names are kept unique
     * in insertion order.
     */
    public void recordCopiedIFlow(String iflowTechnicalName, String packageTechnicalName) {
        // The iFlow name is always appended, but a repeated package adds nothing to the set. The
        // two collections can differ in size and are not index-aligned.
        copiedIFlowTechnicalNames.add(iflowTechnicalName);
        copiedIFlowPackageTechnicalNames.add(packageTechnicalName);
    }

    public String getProcessTitle() {
        return "Agreement creation process";
    }
}
