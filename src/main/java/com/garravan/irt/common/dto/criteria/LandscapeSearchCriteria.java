/*
 * Filters the landscapes of one organization by ids, name and a binary-landscape flag. It also
 * carries two switches: one to leave out landscapes with integrated transport management and one
 * to load agent properties. It can be built with setters after the one-argument constructor or
 * through builder(organizationId).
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
public class LandscapeSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> landscapeIds;
    private String name;
    /**
     * Boxed, so it can stay null, while the two primitive switches below default to false.
     */
    private Boolean binaryLandscape;
    private boolean excludeLandscapesWithIntegratedTransportManagement;
    private boolean initAgentProperties;

    public LandscapeSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Any flag the builder is not given arrives as false, and any other field as null.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public LandscapeSearchCriteria(
            String organizationId,
            List<String> landscapeIds,
            String name,
            Boolean binaryLandscape,
            boolean excludeLandscapesWithIntegratedTransportManagement,
            boolean initAgentProperties
    ) {
        super(organizationId);
        this.landscapeIds = landscapeIds;
        this.name = name;
        this.binaryLandscape = binaryLandscape;
        this.excludeLandscapesWithIntegratedTransportManagement = excludeLandscapesWithIntegratedTransportManagement;
        this.initAgentProperties = initAgentProperties;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static LandscapeSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
