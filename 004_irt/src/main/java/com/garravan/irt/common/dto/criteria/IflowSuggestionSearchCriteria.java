/*
 * Holds the lookup values for suggestions, tied to an organization id that goes to the parent
 * constructor; Lombok generates the getters, setters and toString, and every other field keeps its
 * Java default (null, 0 or 0.0) until its setter is called.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IflowSuggestionSearchCriteria extends AbstractEntitySearchCriteria {

    private String name;
    private double similarityThreshold;
    private int limit;
    private List<TrackedObjectType> objectTypes;

    private List<String> trackedObjectIds;

    private Date fromLastChangeDate;

    private String agentId;

    public IflowSuggestionSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
