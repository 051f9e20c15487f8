/*
 * Represents a party by its name alone. It stores the name in one field and hands the common
 * fields to ProObject without swcId.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PartyObject extends ProObject {

    private String party;

    public PartyObject(String id,
                       String versionId,
                       TrackedObjectType objectType,
                       Date lastChangeDate,
                       String changeBy,
                       String readObjectParameters,
                       Set<String> linkedObjects,
                       String party) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.party = party;
    }

    /**
     * Uses the party string itself as the name, with no trimming or defaulting.
     */
    @Override
    public String getName() {
        return party;
    }
}
