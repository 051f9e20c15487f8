/*
 * Wraps an integration flow by its flow name. Every other field is passed to the ProObject
 * constructor, without swcId.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IntegrationFlowObject extends ProObject {

    private String iflowName;

    public IntegrationFlowObject(String id,
                                 String versionId,
                                 TrackedObjectType objectType,
                                 Date lastChangeDate,
                                 String changeBy,
                                 String readObjectParameters,
                                 Set<String> linkedObjects,
                                 String iflowName) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.iflowName = iflowName;
    }

    /**
     * Returns the flow name as is, without the pipe joining used by the routing types, so a null
     * name stays null.
     */
    @Override
    public String getName() {
        return iflowName;
    }
}
