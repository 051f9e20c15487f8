/*
 * Light identifying view of a tracked object, holding names, agent, type, component, group,
 * version and deleted flag. Equality covers every field plus the superclass, while the natural
 * order uses only type, name, agent and id. A sorted set therefore treats two infos that differ
 * only in other fields as one element.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.Comparator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The identifying fields of a tracked object. Sorted by type, name, agent and id, so sets of short
 * infos have a stable order.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TrackedObjectShortInfo extends GeneralShortInfo implements Comparable<TrackedObjectShortInfo> {

    /**
     * Keys are compared in turn, with nulls first at each key, and types follow enum declaration
     * order; a null-name info sorts before "A" of the same type.
     */
    private static final Comparator<TrackedObjectShortInfo> COMPARATOR = Comparator
        .comparing(TrackedObjectShortInfo::getTrackedObjectType, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(TrackedObjectShortInfo::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(TrackedObjectShortInfo::getAgentId, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(TrackedObjectShortInfo::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

    private String name;
    private String displayedName;
    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String swcName;
    private String groupId;
    private String version;
    private boolean deleted;

    public TrackedObjectShortInfo(String id, String name, String displayedName, String agentId, TrackedObjectType trackedObjectType,
                                  String swcName, String groupId, String version, boolean deleted) {
        // The id lives in the superclass and is reachable only through its setter.
        setId(id);
        this.name = name;
        this.displayedName = displayedName;
        this.agentId = agentId;
        this.trackedObjectType = trackedObjectType;
        this.swcName = swcName;
        this.groupId = groupId;
        this.version = version;
        this.deleted = deleted;
    }

    @Override
    public int compareTo(TrackedObjectShortInfo other) {
        // Returns 0 when type, name, agent and id all match, even if version or deleted differ.
        return COMPARATOR.compare(this, other);
    }
}
