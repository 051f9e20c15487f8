/*
 * Tracks a communication channel identified by party, component and channel, adding these three
 * fields to the common ProObject data.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class ChannelObject extends ProObject {

    private String party;
    private String component;
    private String channel;

    public ChannelObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy, String readObjectParameters, Set<String> linkedObjects, String party, String component, String channel) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.party = party;
        this.component = component;
        this.channel = channel;
    }

    @Override
    public String getName() {
        // A null or blank party is passed as an empty string, so the name builder never gets
        // whitespace or null for it. Component and channel are passed unchanged.
        return TrackedObject.buildNameForProCommunicationChannel(StringUtils.defaultIfBlank(party, ""), component, channel);
    }
}
