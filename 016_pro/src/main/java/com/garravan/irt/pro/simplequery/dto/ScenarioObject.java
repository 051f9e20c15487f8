/*
 * Identifies a scenario by an id and a name, both kept apart from ProObject's own id. The common
 * fields are handed to ProObject with swcId unset.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScenarioObject extends ProObject {

    private String scenarioId;

    private String scenarioName;

    public ScenarioObject(String id,
                          String versionId,
                          TrackedObjectType objectType,
                          Date lastChangeDate,
                          String changeBy,
                          String readObjectParameters,
                          Set<String> linkedObjects,
                          String scenarioId,
                          String scenarioName) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.scenarioId = scenarioId;
        this.scenarioName = scenarioName;
    }

    /**
     * Joins scenarioId and scenarioName with a pipe, so "S1" and "Main" give "S1|Main". A null
     * part becomes empty, so a missing scenario id yields "|Main".
     */
    @Override
    public String getName() {
        return buildName(
                scenarioId,
                scenarioName
        );
    }
}
