/*
 * Tracks a component by party and component name on top of the common ProObject data.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class ComponentObject extends ProObject {

    private String party;
    private String component;

    public ComponentObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy, String readObjectParameters, Set<String> linkedObjects, String party, String component) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.party = party;
        this.component = component;
    }

    @Override
    public String getName() {
        // As in ChannelObject, party becomes "" when null or blank before both parts go to
        // buildName.
        return buildName(StringUtils.defaultIfBlank(party, ""), component);
    }
}
