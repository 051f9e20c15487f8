/*
 * Carries the conditions of a ticket search within one organization: optional id lists that narrow
 * the tickets, and init flags read by the code that runs the search. Instances come from the
 * one-argument constructor plus setters or from builder(organizationId), and every path passes the
 * organization id to the superclass constructor.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TicketSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ticketIds;
    private List<String> testingTemplateIds;
    private List<String> landscapeIds;
    /**
     * The init flags are primitives, so a builder chain that omits them leaves them false.
     */
    private boolean initActiveTransportsInfo;
    private boolean initReleases;
    private boolean initTags;
    private boolean initLastTestingTemplateRun;

    public TicketSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TicketSearchCriteria(
            String organizationId,
            List<String> ticketIds,
            List<String> testingTemplateIds,
            List<String> landscapeIds,
            boolean initActiveTransportsInfo,
            boolean initReleases,
            boolean initTags,
            boolean initLastTestingTemplateRun
    ) {
        super(organizationId);
        this.ticketIds = ticketIds;
        this.testingTemplateIds = testingTemplateIds;
        this.landscapeIds = landscapeIds;
        this.initActiveTransportsInfo = initActiveTransportsInfo;
        this.initReleases = initReleases;
        this.initTags = initTags;
        this.initLastTestingTemplateRun = initLastTestingTemplateRun;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static TicketSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
