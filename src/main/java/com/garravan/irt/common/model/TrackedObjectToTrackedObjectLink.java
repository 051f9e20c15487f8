/*
 * Serializable link from one parent tracked object version id to one child version id.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Parent to child link between two tracked object versions.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectToTrackedObjectLink implements Serializable {
    /**
     * equals and hashCode use both ids, so duplicate links collapse in sets.
     */
    private String parentObjectId;
    private String childObjectId;

    /**
     * This alias is excluded from JSON, so serialized links carry only parentObjectId and
     * childObjectId.
     */
    @JsonIgnore
    public String getParentId() {
        return parentObjectId;
    }

    @JsonIgnore
    public String getChildId() {
        return childObjectId;
    }
}
